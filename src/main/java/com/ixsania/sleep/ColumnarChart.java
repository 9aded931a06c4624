package com.ixsania.sleep;

/**
 * 柱状图类
 */
public class ColumnarChart {

}
