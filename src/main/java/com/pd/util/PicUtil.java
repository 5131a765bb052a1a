/*
 * Holds mutable editing-session state in plain, unsynchronized fields. This covers selection
 * numbers, a progress layout, a name label, modify counters, a filter flag and the original and
 * edited bitmaps. isEdited combines three flags: adjusted, one-key beautified and a nonzero
 * rotation count modulo 4.
 */
package com.pd.util;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PicUtil {
	private int run;
	/**
	 * Starts at -1 until setOpsel is called. filtersel likewise starts at -1.
	 */
	private int opsel=-1;
	private RelativeLayout progressLayout;
	private TextView showname=null;
	private int countmodify=0;
	private boolean ismodifyed=false;
	/*为1则是滤镜截图图片*/
	private int isfilterpic;
	private int filtersel=-1;
	private boolean chinaUser;
	
	private boolean isAdjusted = false;
	private boolean isOneKeyBeautified = false;
	/**
	 * Only the remainder modulo 4 matters to getRotated.
	 */
	private int rotateCount= 0;
	
	private Bitmap bitmapedit = null;
	private Bitmap bitmapori = null;

	
	public void setRun(int num){
		run = num;
	}
	
	public int getRun() {
		return run;
	}
	
	public void setOpsel(int num){
		opsel = num;
	}
	
	public int getOpsel() {
		return opsel;
	}
	
	public RelativeLayout getProgressLayout() {
		return progressLayout;
	}
	
	public void setProgressLayout(RelativeLayout progressLayout) {
		this.progressLayout = progressLayout;
	}
	
	public void setFiltersel(int num){
		filtersel = num;
	}
	
	public int getFiltersel() {
		return filtersel;
	}
	
	public static void addCount(int count) {
	}
	
	public void setChinaUser(boolean chinaUser){
		this.chinaUser=chinaUser;
	}
	public  boolean isChinaUser(){
		return chinaUser;
	}
	
	public void incrementCountmodify(){
		countmodify++;
	}
	
	public void decrementCountmodify(){
		// Nothing stops it from going below zero.
		countmodify--;
	}
	
	public int getcountmodify(){
		return countmodify;
	}
	
	public void setmodify(){
		ismodifyed=true;
	}
	
	/**
	 * Clears both the flag and the counter, while zerocountmodify clears only the counter.
	 */
	public void resetmodify(){
		ismodifyed=false;
		countmodify=0;
	}
	
	public void zerocountmodify(){
		countmodify=0;
	}
	
	public boolean getmodifystate(){
		return ismodifyed;
	}
	
	public Bitmap getBmpedit() {
		return bitmapedit;
	}
	
	public Bitmap getBmpori() {
		return bitmapori;
	}
	
	public void setBmpedit(Bitmap bmp) {
		bitmapedit = bmp;
	}
	
	public void setBmpori(Bitmap bmp) {
		bitmapori = bmp;
	}
	
	public PicUtil() {
		showname=null;
		ismodifyed=false;
		countmodify=0;
	}
	
	public void setshowname(TextView tv){
		showname=tv;
	}
	
	public void setfilter(){
		isfilterpic=1;
	}
	
	public void resetfilter(){
		isfilterpic=0;
	}
	
	public int getfilters(){
		return isfilterpic;
	}
	
	public void setname(String name) {
		// Does nothing until setshowname has supplied a label.
		if(showname!=null){
			showname.setText(name);
		}
	}
	
	public boolean isEdited() {
		return getAdjusted() || getOneKeyBeautified() || getRotated();
	}

	public void setAdjusted() {
		// Nothing in this class clears the flag once it is set.
		if (!isAdjusted) {
			isAdjusted = true;
		}
	}

	public boolean getAdjusted() {
		return isAdjusted;
	}

	public void toggleOneKeyBeautified() {
		// Two calls cancel out, leaving isEdited unaffected by this flag.
		isOneKeyBeautified = !isOneKeyBeautified;
	}

	public boolean getOneKeyBeautified() {
		return isOneKeyBeautified;
	}
	
	public void incrementRotateCount() {
		rotateCount++;
	}

	public boolean getRotated() {
		// 4 increments read as not rotated, while 5 give 5 % 4 = 1 and read as rotated.
		return rotateCount % 4 != 0;
	}
	
}
