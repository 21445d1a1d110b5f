/*
 * Application subclass holding process-wide state: a merchant id, a referrer, a merchant image and
 * three lists of errors, offer counts and cards. The getters return the live lists. Each set
 * method on a list appends one entry instead of replacing the list, and only the matching clear
 * method empties it.
 */
package com.pelvorio.functions;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class GlobalVariables  extends Application {

	   private  String m_id;
	   private  String r_id;
	   /**
	    * Holds the caller's array itself, so later changes to that array show through
	    * getMerchantImage.
	    */
	   private  byte[] img;
	   List<String> systemErrors = new ArrayList<String>();
	   List<Object[]> offerCounts = new ArrayList<Object[]>();
	   List<Object[]> cards = new ArrayList<Object[]>();

	   public String getRefferer(){
	      return this.r_id;
	   }
	   public void setRefferer(String refferer){
	      this.r_id = refferer;
	   }
	   public String getMerchantId(){
	      return this.m_id;
	   }
	   public void setMerchantId(String m_id){
	      this.m_id = m_id;
	   }
	   
	   public byte[] getMerchantImage(){
		      return this.img;
	   }
	   
	   public void setMerchantImage(byte[] image){
		      this.img = image;
	   }
	   
	   public List<String> getSystemErrors(){
		      return systemErrors;
	   }
	   public void setSystemErrors(String values){
		      this.systemErrors.add(values);
	   }
	   public void clearSystemErrors(){
		      this.systemErrors.clear();
	   }
	   
	   
	   public List<Object[]> getOfferCount(){
		      return offerCounts;
	   }
	   public void setOfferCount(Object[] values){
		      this.offerCounts.add(values);
	   }
	   public void clearOfferCount(){
		      this.offerCounts.clear();
	   }
	   
	   
	   public List<Object[]> getCards(){
		      return cards;
	   }
	   public void setCards(Object[] values){
		      this.cards.add(values);
	   }
	   public void clearCards(){
		      this.cards.clear();
	   }
}
