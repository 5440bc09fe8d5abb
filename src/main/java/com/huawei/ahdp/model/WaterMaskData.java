package com.huawei.ahdp.model;

/**
 * Plain holder for one watermark text item. Its fields are public and set directly.
 */
public class WaterMaskData {

	/*  字符串宽度偏移量 */
	public int x;
	
	/*  字符串高度偏移量   */
	public int y;
	
	/*  序号 */
	public int index;
	
	/* 字符大小   */
	public int font_size;

	/* 字符颜色 */
	public int color_rgba;
	
	/* 角度  */
	public double rotate;
	
	/* 文本内容   */
	public String text;
}
