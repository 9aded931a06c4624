/*
 * Builds an AChartEngine time chart around one dataset and one renderer that the class keeps for
 * its lifetime. The constructor prepares ten demo dates and ten values. getDemoChartGraphicalView
 * styles the renderer, copies the demo pairs into timeSeries, adds that series, and returns the
 * view. updateData later slides the same series in place.
 */
package com.ixsania.sleep;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.RangeBarChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart {

	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

	long value = new Date().getTime();

	List<Date> xValues = new ArrayList<Date>();
	List<Double> yValues = new ArrayList<Double>();
	TimeSeries timeSeries = new TimeSeries("Time Series ");

	public LineChart() {
		// k runs from -10 to -1, giving dates from -6480000 ms to -648000 ms relative to the
		// epoch, 648000 ms apart.
		for (int k = -10; k < 0; k++) {
			//往x轴上添加点的位置//
			xValues.add(new Date(648000 * k));
		}
		// 往y轴上添加点
		yValues.add(3d);
		// These ten values pair by index with the ten dates, because getDemoChartGraphicalView
		// reads both lists with the same index.
		yValues.add(5d);
		yValues.add(8d);
		yValues.add(5d);
		yValues.add(3d);
		yValues.add(3d);
		yValues.add(3d);
		yValues.add(6d);
		yValues.add(5d);
		yValues.add(7d);
	}

	/**
	 * 得到主要的曲线信息，供用户使用， 详情调用ChartFactory.getTimeChartView(Context context,
	 * XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format)
	 * 
	 * @return 曲线
	 */
	public GraphicalView getChartGraphicalView(Context context) {
		// The view draws whatever series and renderers have been added to the shared fields at
		// this point.
		return ChartFactory.getTimeChartView(context, dataset, renderer, null);
	}

	/**
	 * 返回数据集
	 * 
	 * @return 数据集
	 */
	public XYMultipleSeriesDataset bulidBasicDataset() {
		return dataset;
	}

	/**
	 * 返回渲染 供外部使用
	 * 
	 * @return /
	 * */
	public XYMultipleSeriesRenderer buildRenderer() {
		return renderer;
	}

	/**
	 * 设置系统渲染，供客户使用
	 * 
	 * @param context
	 *            上下文，用于取网格颜色
	 * @param title
	 *            显示的标题
	 * @param xTitle
	 *            x轴上的标题
	 * @param yTitle
	 *            y轴上的标题
	 * @param axesColor
	 *            坐标轴颜色
	 * @param labelColor
	 *            标签颜色
	 */
	@SuppressLint("ResourceAsColor")
	public void setRandererBasicProperty(Context context, String title, String xTitle,
			String yTitle, int axesColor, int labelColor) {

		// Panning is allowed along x only, and the y range stays fixed.
		renderer.setPanEnabled(true, false);
		// Alpha 0 makes the margins fully transparent.
		renderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));// 设置页边距的颜色
		renderer.setShowLegend(false);// 不显示下面解释信息
		renderer.setShowGrid(true);
		renderer.setZoomEnabled(false, false); // 禁止缩放
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setApplyBackgroundColor(true);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelColor);
		renderer.setGridColor(context.getResources().getColor(R.color.chart_grid_color));
		renderer.setXLabels(12);
		renderer.setYLabels(10);

		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(18);
		renderer.setLegendTextSize(18);
		renderer.setPointSize(5f);

		// AChartEngine reads these as top, left, bottom, right margins.
		renderer.setMargins(new int[] { 20, 30, 15, 20 });
		// A fixed 0 to 10 range holds the demo values, which run from 3 to 8.
		renderer.setYAxisMax(10);
		renderer.setYAxisMin(0);
	}

	/**
	 * 添加通道
	 * 
	 * @param xSeries
	 * @param xyRenderer
	 */
	public void addNewSRPair(TimeSeries xSeries, XYSeriesRenderer xyRenderer) {
		// Series and renderer are added together because AChartEngine matches the nth renderer to
		// the nth series.
		if ((null != dataset) && (null != renderer)) {
			dataset.addSeries(xSeries);
			renderer.addSeriesRenderer(xyRenderer);
		}
	}

	/**
	 * 得到最新曲线数据，供用户使用
	 * 
	 * @return 更新数据之后的
	 */
	public XYMultipleSeriesDataset getLastestDateset() {
		// Returns the same object as bulidBasicDataset, so changes made through either reference
		// affect this chart.
		return dataset;
	}

	/**
	 * 得到最新曲线渲染器
	 * 
	 * @return 最新的Renderer
	 */
	public XYMultipleSeriesRenderer getLastestRenderer() {
		return renderer;
	}

	/**
	 * 得到一个演示曲线的UI
	 * 
	 * @param context
	 *            上下文
	 * @return 曲线UI
	 */
	public GraphicalView getDemoChartGraphicalView(Context context) {

		// Empty strings leave the chart and axis titles blank.
		setRandererBasicProperty(context, "", "", "", context.getResources().getColor(R.color.chart_xy_color),
				context.getResources().getColor(R.color.chart_label_color));

		XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
		xyRenderer.setColor(Color.RED);
		xyRenderer.setPointStyle(PointStyle.CIRCLE);

		// Each call appends all ten demo points again to the same timeSeries.
		for (int m = 0; m < xValues.size(); m++) {
			timeSeries.add(xValues.get(m), yValues.get(m));
		}

		addNewSRPair(timeSeries, xyRenderer);
		// Index 0 is this series only if no pair was added earlier.
		XYSeries sleepSeries = dataset.getSeriesAt(0);
		sleepSeries.addAnnotation("sleep", 6, 6);
		
		return getChartGraphicalView(context);
	}

	/**
	 * 创立一个多线性范围柱状图
	 * */
	public static final GraphicalView getRangeBarChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		// Uses only the dataset and renderer passed in, not this instance's fields.
		XYChart chart = new RangeBarChart(dataset, renderer, type);
		return new GraphicalView(context, chart);
	}

	/**
	 * 更新渲染数据：删除第一个点，再追加一个新点
	 * 
	 * @param newX
	 * @param newY
	 */
	public void updateData(Date newX, double newY) {

		// Removing first and then appending keeps the point count unchanged, so ten points stay
		// ten as the window moves forward.
		timeSeries.remove(0);
		timeSeries.add(newX, newY);
	}
}
