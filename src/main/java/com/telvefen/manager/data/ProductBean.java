/*
 * Holds one product entry for an order and lets Android pass it between components as a
 * Parcelable. writeToParcel writes thirteen fields in a fixed order, and CREATOR.createFromParcel
 * builds a new instance with the no-arg constructor and reads them back in that same order.
 * Booleans travel as ints, 1 for true and 0 for false. Adding, removing or reordering a field on
 * one side only makes every later read pick up the wrong value.
 */
package com.telvefen.manager.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @内容：提单product
 */
public class ProductBean implements Parcelable {

	private String ID;
	private int FID;
	private String Title;
	/**
	 * Price and proPrice are strings, so they are stored and parcelled exactly as received, with
	 * no number parsing.
	 */
	private String Price;
	private String proPrice;
	private int ViewNum;
	private String HeadPic;
	/**
	 * A new instance starts with isPromotion true; createFromParcel overwrites it with the value
	 * read from the parcel.
	 */
	private boolean isPromotion=true;
	private int countOrdered;
	private boolean DF;
	private String comABB;
	private boolean DiscountFlag;
	private   int     count;
	
	public   int     getCount() {
		return count;
	}
	public   void     setCount(int count) {
		this.count = count;
	}
	
	public boolean isDiscountFlag() {
		return DiscountFlag;
	}
	public void setDiscountFlag(boolean discountFlag) {
		this.DiscountFlag = discountFlag;
	}
	public int getCountOrdered() {
		return countOrdered;
	}
	public void setCountOrdered(int countOrdered) {
		this.countOrdered = countOrdered;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public int getFID() {
		return FID;
	}
	public void setFID(int fID) {
		FID = fID;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getPrice() {
		return Price;
	}
	public void setPrice(String price) {
		Price = price;
	}
	public int getViewNum() {
		return ViewNum;
	}
	public void setViewNum(int viewNum) {
		ViewNum = viewNum;
	}
	public String getHeadPic() {
		return HeadPic;
	}
	public void setHeadPic(String headPic) {
		HeadPic = headPic;
	}
	public String getProPrice() {
		return proPrice;
	}
	public void setProPrice(String proPrice) {
		this.proPrice = proPrice;
	}
	public boolean isPromotion() {
		return isPromotion;
	}
	public void setPromotion(boolean isPromotion) {
		this.isPromotion = isPromotion;
	}
	public boolean isDF() {
		return DF;
	}
	public void setDF(boolean dF) {
		DF = dF;
	}
	public String getComABB() {
		return comABB;
	}
	public void setComABB(String comABB) {
		this.comABB = comABB;
	}
	  
	 public ProductBean() {
	}
	 /**
	  * updated sits among the Parcelable methods but is not part of the write or read sequence.
	  */
	 private int updated;
	 @Override
	 public int describeContents() {
	  // Returning 0 declares that the flattened content carries no file descriptors.
	  return 0;
	 }
	 
	 public int getUpdated() {
			return updated;
	 }
	 public void setUpdated(int updated) {
			this.updated = updated;
	 }
	 

	/**
	 * The raw Creator type is used, so callers that read this field see an unparameterized
	 * Creator.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
   
   @Override
   public ProductBean[] newArray(int size) {
    // Used by Android when it unparcels an array of ProductBean.
    return new ProductBean[size];
   }
   
   @Override
   public ProductBean createFromParcel(Parcel in) {
	   ProductBean item = new ProductBean();
    item.ID=in.readString();
    item.FID=in.readInt();
    item.Title=in.readString();
    item.Price=in.readString();
    item.proPrice=in.readString();
    item.ViewNum=in.readInt();
    item.HeadPic=in.readString();
    // Any int other than 1 reads as false; for example, a written 0 gives false and a written 1
    // gives true.
    item.isPromotion=in.readInt()==1?true:false;
    item.countOrdered=in.readInt();
    item.DF=in.readInt()==1?true:false;
    item.comABB=in.readString();
    item.DiscountFlag=in.readInt()==1?true:false;
    item.count=in.readInt();
    return item;
   }
  };
  
	
  @Override
  public void writeToParcel(Parcel dest, int flags) {
   // Write order must mirror the read order in createFromParcel: String, int, three Strings, int,
   // String, int, int, int, String, int, int.
   dest.writeString(ID);
   dest.writeInt(FID);
   dest.writeString(Title);
   dest.writeString(Price);
   dest.writeString(proPrice);
   dest.writeInt(ViewNum);
   dest.writeString(HeadPic);
   dest.writeInt(isPromotion?1:0);
   dest.writeInt(countOrdered);
   dest.writeInt(DF?1:0);
   dest.writeString(comABB);
   dest.writeInt(DiscountFlag?1:0);
   dest.writeInt(count);
  }
}
