/*
 * Renders a page turn as a curled corner, bending the page along a fold line that bisects the
 * segment from the chosen corner to touchPoint and bounding it with two quadratic curves. Each
 * frame, drawPage reads both bitmaps and calcBezierPoints turns the corner and touch point into
 * the shared bezier fields. Four drawing steps then clip against pageAreaPath and a reused
 * shadowAreaPath. initPaints has to run before drawPage, because the paths, paints, matrix and
 * gradients stay null until then, and calcCornerXY or chooseCorner must already have picked the
 * corner. startAnimation launches the scroller and the first continueAnimation step, and each
 * later call moves endX and endY toward a target.
 */
package com.velrizo.mylibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.view.PageIndex;

class CurlPageTurn extends PageAnimator {
	// 视图宽度、高度
	private int viewWidth = 480;
	private int viewHeight = 800;
	// 翻页角坐标
	private int cornerX = 0;
	/**
	 * cornerX and cornerY are only ever 0 or the view's width and height, as chosen by
	 * chooseCorner; every curl point is computed relative to this corner.
	 */
	private int cornerY = 0;
	// 当前页面、下一页面位图
	Bitmap currentBitmap = null;
	Bitmap nextBitmap = null;
	// 贝塞尔曲线起点
	PointF bezierStart1 = new PointF();
	/**
	 * bezierControl1 lies on the corner's horizontal edge (y equals cornerY) and bezierControl2 on
	 * its vertical edge (x equals cornerX), where the fold line meets them.
	 */
	PointF bezierControl1 = new PointF();
	/**
	 * bezierVertex1 and bezierVertex2 are the curve midpoints, at t = 0.5; the line through them
	 * splits the curled region into uncovered next page and flap.
	 */
	PointF bezierVertex1 = new PointF();
	/**
	 * bezierStart2 and bezierStart4 end the curves where the lines from touchPoint to each control
	 * point cross the chord from bezierStart1 to bezierStart3.
	 */
	PointF bezierStart2 = new PointF();
	// 贝塞尔曲线终点
	PointF bezierStart3 = new PointF();
	PointF bezierControl2 = new PointF();
	PointF bezierVertex2 = new PointF();
	PointF bezierStart4 = new PointF();

	// 触摸点到翻页角的距离
	float touchToCornerDistance;
	// 翻转变换矩阵值（用于绘制翻起页背面）
	float[] flipMatrixValues = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };
	// 对角线长度
	float diagonalLength = (float) Math.hypot(viewWidth, viewHeight);

	/**
	 * Rebuilt each frame by drawCurrentPageArea as the curled region: two quadratic curves joined
	 * through the touch point and closed at the corner. drawNextPageAreaAndShadow,
	 * drawCurrentPageShadow and drawCurrentBackArea clip against it afterwards.
	 */
	private Path pageAreaPath;
	/**
	 * Scratch path that each drawing step resets and rebuilds before clipping, so its contents
	 * hold only within the step that built it.
	 */
	private Path shadowAreaPath;
	// 背景Paint
	Paint backgroundPaint;

	// 绘制翻起页背面的Paint
	Paint bitmapPaint;

	private final int maxSpeed = 20;
	// 速度因子（动画加速用）
	private float speedFactor = 1.0f;

	/**
	 * Used by drawCurrentPageShadow: the right/left pair follows the flap edge through
	 * bezierControl1, the top/bottom pair the edge through bezierControl2.
	 */
	GradientDrawable topShadowDrawable;
	GradientDrawable bottomShadowDrawable;
	GradientDrawable rightPageShadowDrawable;
	GradientDrawable leftPageShadowDrawable;

	// 中点中线上的两点相交坐标
	float midX;
	/**
	 * Midpoint of touchPoint and the corner; the fold line passes through it at right angles to
	 * the touch-to-corner segment.
	 */
	float midY;

	// 翻页方向（是否右侧翻页）
	boolean isRightSide;

	// 角度
	float foldAngle;

	// 颜色过滤器
	ColorMatrixColorFilter shadowColorFilter;
	// 矩阵
	Matrix matrix;

	// 当前页面阴影颜色数组
	int[] currentPageShadowColors;
	// 绘制阴影的颜色范围：第一个颜色为绘制的开始位置，最后一个颜色为阴影的结束位置
	int[] foldShadowColors;
	// 阴影
	GradientDrawable rightFoldShadowDrawable;
	GradientDrawable leftFoldShadowDrawable;
	/**
	 * The fold pair is drawn by drawNextPageAreaAndShadow and the back pair by
	 * drawCurrentBackArea, with isRightSide picking left or right.
	 */
	GradientDrawable rightBackShadowDrawable;
	GradientDrawable leftBackShadowDrawable;

	private boolean initialized = false;

	/**
	 * 构造CurlPageTurn对象
	 * 
	 * @param hostView
	 *            动画所在的视图
	 */
	CurlPageTurn(MyAndroidWidget hostView) {
		super(hostView);

		// 初始化对角线长度
		diagonalLength = (float) Math.hypot(viewWidth, viewHeight);
	}

	/**
	 * 绘制下一页可见区域及其阴影
	 * 
	 * @param canvas
	 *            画布
	 * @param nextBitmap
	 *            下一页位图
	 */
	private void drawNextPageAreaAndShadow(Canvas canvas, Bitmap nextBitmap) {
		// 创建折叠区域路径
		shadowAreaPath.reset();
		// This polygon covers the corner's side of the line through the two curve midpoints;
		// intersected with pageAreaPath it leaves the part the lifted page has uncovered, where
		// the next page shows.
		shadowAreaPath.moveTo(bezierStart1.x, bezierStart1.y);
		shadowAreaPath.lineTo(bezierVertex1.x, bezierVertex1.y);
		shadowAreaPath.lineTo(bezierVertex2.x, bezierVertex2.y);
		shadowAreaPath.lineTo(bezierStart3.x, bezierStart3.y);
		shadowAreaPath.lineTo(cornerX, cornerY);
		shadowAreaPath.close();

		// 获取与X轴的夹角
		foldAngle = (float) Math.toDegrees(Math.atan2(bezierControl1.x - cornerX, bezierControl2.y - cornerY));

		int foldLeft = 0;
		int foldRight = 0;
		GradientDrawable foldShadowDrawable = null;

		// The strip is a quarter of touchToCornerDistance wide, right of bezierStart1 when
		// isRightSide is true and left otherwise. Example: a distance of 200 gives 50 pixels.
		if (isRightSide) {
			foldLeft = (int) (bezierStart1.x);
			foldRight = (int) (bezierStart1.x + touchToCornerDistance / 4);
			foldShadowDrawable = this.rightFoldShadowDrawable;
		} else {
			foldLeft = (int) (bezierStart1.x - touchToCornerDistance / 4);
			foldRight = (int) (bezierStart1.x);
			foldShadowDrawable = this.leftFoldShadowDrawable;
		}

		canvas.save();

		// 设置裁剪区域为页面区域和阴影区域的交集
		canvas.clipPath(pageAreaPath);
		canvas.clipPath(shadowAreaPath, Region.Op.INTERSECT);
		// 绘制下一页
		canvas.drawBitmap(nextBitmap, 0, 0, null);
		// foldAngle, set above, is also read by drawCurrentBackArea. Rotating about bezierStart1
		// aligns the strip with the fold, and a height of diagonalLength keeps it covering the page
		// at any angle.
		canvas.rotate(foldAngle, bezierStart1.x, bezierStart1.y);
		foldShadowDrawable.setBounds(foldLeft, (int) (bezierStart1.y), foldRight, (int) (diagonalLength + bezierStart1.y));
		foldShadowDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * 绘制当前页未翻起的区域
	 * 
	 * @param canvas
	 *            画布
	 * @param currentBitmap
	 *            要绘制的当前页位图
	 * @param curledAreaPath
	 *            翻起区域路径
	 */
	private void drawCurrentPageArea(Canvas canvas, Bitmap currentBitmap, Path curledAreaPath) {
		// 由两段贝塞尔曲线围成的翻起区域路径
		this.pageAreaPath.reset();

		this.pageAreaPath.moveTo(bezierStart1.x, bezierStart1.y);
		this.pageAreaPath.quadTo(bezierControl1.x, bezierControl1.y, bezierStart2.x, bezierStart2.y);
		this.pageAreaPath.lineTo(touchPoint.x, touchPoint.y);
		this.pageAreaPath.lineTo(bezierStart4.x, bezierStart4.y);
		this.pageAreaPath.quadTo(bezierControl2.x, bezierControl2.y, bezierStart3.x, bezierStart3.y);
		this.pageAreaPath.lineTo(cornerX, cornerY);
		this.pageAreaPath.close();

		// 绘制翻起区域以外的部分
		canvas.save();
		// drawPage passes pageAreaPath itself, just rebuilt above. XOR with the full clip keeps
		// everything outside the curled region, so the current page shows only where it is still
		// flat.
		canvas.clipPath(curledAreaPath, Region.Op.XOR);
		canvas.drawBitmap(currentBitmap, 0, 0, null);
		canvas.restore();
	}

	/**
	 * 绘制当前页翻起部分的背面及其阴影
	 * 
	 * @param canvas
	 *            画布
	 * @param currentBitmap
	 *            当前页位图
	 */
	private void drawCurrentBackArea(Canvas canvas, Bitmap currentBitmap) {
		// 计算贝塞尔曲线1上的x坐标
		int bezierX1 = (int) (bezierStart1.x + bezierControl1.x) / 2;
		// 计算背景阴影宽度：取X轴和Y轴距离的较小值
		float bgShadowWidth = Math.min(Math.abs(bezierX1 - bezierControl1.x),
				Math.abs((int) (bezierStart3.y + bezierControl2.y) / 2 - bezierControl2.y));
		// 创建阴影折叠路径
		shadowAreaPath.reset();
		// The flap between the fold and the lifted corner; with pageAreaPath it limits where the
		// mirrored back is drawn.
		shadowAreaPath.moveTo(bezierVertex2.x, bezierVertex2.y);
		shadowAreaPath.lineTo(bezierVertex1.x, bezierVertex1.y);
		shadowAreaPath.lineTo(bezierStart2.x, bezierStart2.y);
		shadowAreaPath.lineTo(touchPoint.x, touchPoint.y);
		shadowAreaPath.lineTo(bezierStart4.x, bezierStart4.y);
		shadowAreaPath.close();

		// bgShadowWidth is the smaller of half the bezierStart1-to-bezierControl1 x gap and half
		// the bezierStart3-to-bezierControl2 y gap, in truncated integers. Example: 330 and 380
		// give bezierX1 355 and 25.
		int currentPageLeft = 0;
		int currentPageRight = 0;
		GradientDrawable shadowDrawable;
		// 根据点击位置设置背景阴影参数
		if (isRightSide) {
			currentPageLeft = (int) (bezierStart1.x - 1);
			currentPageRight = (int) (bezierStart1.x + bgShadowWidth + 1);
			shadowDrawable = rightBackShadowDrawable;
		} else {
			currentPageLeft = (int) (bezierStart1.x - bgShadowWidth - 1);
			currentPageRight = (int) (bezierStart1.x + 1);
			shadowDrawable = leftBackShadowDrawable;
		}

		canvas.save();
		// 拿起页位置区域
		canvas.clipPath(this.pageAreaPath);
		canvas.clipPath(this.shadowAreaPath, Region.Op.INTERSECT);

		// 使用颜色矩阵对图像进行着色
		bitmapPaint.setColorFilter(shadowColorFilter);
		// The 2x2 part of flipMatrixValues reflects across the line from bezierControl1 to
		// bezierControl2, whose unit direction is (unitX, unitY); the other entries are never
		// written, so there is no translation or perspective. Example: controls (380, 800) and
		// (480, 700) with corner (480, 800) give the matrix [0, -1; -1, 0].
		float dis = (float) Math.hypot(cornerX - bezierControl1.x, bezierControl2.y - cornerY);
		float unitX = (cornerX - bezierControl1.x) / dis;
		float unitY = (bezierControl2.y - cornerY) / dis;
		flipMatrixValues[0] = 1 - 2 * unitY * unitY;
		flipMatrixValues[1] = 2 * unitX * unitY;
		flipMatrixValues[3] = flipMatrixValues[1];
		flipMatrixValues[4] = 1 - 2 * unitX * unitX;

		matrix.reset();
		matrix.setValues(flipMatrixValues);
		// Translating by -bezierControl1 first and back afterwards moves the mirror line from the
		// origin onto the fold, so the bitmap flips over the fold itself.
		matrix.preTranslate(-bezierControl1.x, -bezierControl1.y);
		matrix.postTranslate(bezierControl1.x, bezierControl1.y);
		canvas.drawBitmap(currentBitmap, matrix, bitmapPaint);
		bitmapPaint.setColorFilter(null);

		// 旋转画布，根据折叠角度和位置绘制阴影
		canvas.rotate(foldAngle, bezierStart1.x, bezierStart1.y);
		// foldAngle here is the value drawNextPageAreaAndShadow set in this frame.
		shadowDrawable.setBounds(currentPageLeft, (int) bezierStart1.y, currentPageRight,
				(int) (bezierStart1.y + diagonalLength));
		shadowDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * 计算贝塞尔曲线的参数
	 */
	private void calcBezierPoints() {
		// 计算中点中线上的两点相交坐标
		midX = (touchPoint.x + cornerX) / 2;
		midY = (touchPoint.y + cornerY) / 2;
		// 计算贝塞尔曲线1上的点坐标
		bezierControl1.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
		// Both control points solve (P - mid)·(corner - mid) = 0 on the corner's edges, so they
		// lie on the perpendicular bisector. Example: corner (480, 800), touch (380, 700) give mid
		// (430, 750), bezierControl1.x 430 - 2500/50 = 380 and bezierControl2.y 700.
		bezierControl1.y = cornerY;
		bezierControl2.x = cornerX;
		bezierControl2.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
		// bezierStart1 lies beyond the control by half the corner-to-control distance: 380 - (480
		// - 380) / 2 = 330.
		bezierStart1.x = bezierControl1.x - (cornerX - bezierControl1.x) / 2;
		bezierStart1.y = cornerY;
		// 如果触摸点x在视图范围内，但bezierStart1.x小于0或大于视图宽度
		if (touchPoint.x > 0 && touchPoint.x < viewWidth) {
			if (bezierStart1.x < 0 || bezierStart1.x > viewWidth) {
				if (bezierStart1.x < 0) {
						bezierStart1.x = viewWidth - bezierStart1.x;
				}

				float d1 = Math.abs(cornerX - touchPoint.x);
				float d2 = viewWidth * d1 / bezierStart1.x;
				touchPoint.x = Math.abs(cornerX - d2);
				float d3 = Math.abs(cornerX - touchPoint.x) * Math.abs(cornerY - touchPoint.y) / d1;
				touchPoint.y = Math.abs(cornerY - d3);

				midX = (touchPoint.x + cornerX) / 2;
				midY = (touchPoint.y + cornerY) / 2;
				bezierControl1.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
				bezierControl1.y = cornerY;
				bezierControl2.x = cornerX;
				bezierControl2.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
				bezierStart1.x = bezierControl1.x - (cornerX - bezierControl1.x) / 2;
			}
		}

		// The vertical-edge counterpart of bezierStart1: 700 - (800 - 700) / 2 = 650.
		bezierStart3.x = cornerX;
		bezierStart3.y = bezierControl2.y - (cornerY - bezierControl2.y) / 2;

		touchToCornerDistance = (float) Math.hypot((touchPoint.x - cornerX), (touchPoint.y - cornerY));
		// 计算交点坐标
		bezierStart2 = getCrossPoint(touchPoint, bezierControl1, bezierStart1, bezierStart3);
		bezierStart4 = getCrossPoint(touchPoint, bezierControl2, bezierStart1, bezierStart3);
		// Each vertex is the curve point at t = 0.5: (start + 2 × control + end) / 4.
		bezierVertex1.x = (bezierStart1.x + 2 * bezierControl1.x + bezierStart2.x) / 4;
		bezierVertex1.y = (2 * bezierControl1.y + bezierStart1.y + bezierStart2.y) / 4;
		bezierVertex2.x = (bezierStart3.x + 2 * bezierControl2.x + bezierStart4.x) / 4;
		bezierVertex2.y = (2 * bezierControl2.y + bezierStart3.y + bezierStart4.y) / 4;
	}

	/**
	 * 初始化阴影
	 */
	private void initShadowDrawables() {
		{
			// Each block builds a mirrored pair from one colour array, the same colours with
			// opposite orientations, one for each kind of corner.
			int[] backShadowColors = new int[] { 0xAAAAAA, 0xB0AAAAAA };
			leftBackShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backShadowColors);
			leftBackShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			rightBackShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backShadowColors);
			rightBackShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		{
			foldShadowColors = new int[] { 0xFF111111, 0x111111 };
			leftFoldShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, foldShadowColors);
			leftFoldShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			rightFoldShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, foldShadowColors);
			rightFoldShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		{
			currentPageShadowColors = new int[] { 0x80111111, 0x111111 };
			rightPageShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, currentPageShadowColors);
			rightPageShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			leftPageShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, currentPageShadowColors);
			leftPageShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
		{
			topShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, currentPageShadowColors);
			topShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			bottomShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, currentPageShadowColors);
			bottomShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		}
	}

	/**
	 * 计算直线1(点1和点2定义的直线)与直线2(点3和点4定义的直线)的交点
	 * 
	 * <p>
	 * 交点计算公式推导： 对于直线1，斜率为k1 = (y2 - y1)/(x2 - x1) 对于直线2，斜率为k2 = (y4 - y3)/(x4 - x3)
	 * </p>
	 * <p>
	 * 不检查斜率是否存在或两条直线是否平行，计算过程中可能会存在舍入误差。
	 * </p>
	 * 
	 * @param point1
	 *            直线1的起始点
	 * @param point2
	 *            直线1的终点
	 * @param point3
	 *            直线2的起始点
	 * @param point4
	 *            直线2的终点
	 * @return 交点坐标
	 */
	public PointF getCrossPoint(PointF point1, PointF point2, PointF point3, PointF point4) {// 求解直线P1P2和P3P4的交点坐标
		// Each line becomes y = a·x + b, with b its value at x = 0; the crossing is where both
		// agree. Example: (0,0)-(2,2) and (0,2)-(2,0) give a1 1, b1 0, a2 -1, b2 2, so (1, 1).
		PointF crossPoint = new PointF();
		// 二元函数通用方程：y=ax+b
		float a1 = (point2.y - point1.y) / (point2.x - point1.x);
		float b1 = ((point1.x * point2.y) - (point2.x * point1.y)) / (point1.x - point2.x);

		float a2 = (point4.y - point3.y) / (point4.x - point3.x);
		float b2 = ((point3.x * point4.y) - (point4.x * point3.y)) / (point3.x - point4.x);
		crossPoint.x = (b2 - b1) / (a1 - a2);
		crossPoint.y = a1 * crossPoint.x + b1;
		return crossPoint;
	}

	@Override
	protected void startAnimation(int speedSetting) {
		// Per-step multiplier applied to speed in continueAnimation, so the speed grows
		// geometrically. Example: speedSetting 10 gives 1.2^1.2 ≈ 1.245.
		this.speedFactor = (float) Math.pow(1.2, 0.12 * speedSetting);

		speed *= 1.0f;
		// 1400 is the duration handed to startScroll, which starts from the current touchPoint;
		// continueAnimation then takes the first step at once.
		startScroll(1400);
		continueAnimation();
	}

	/**
	 * 设置当前和下一张位图
	 * 
	 * <p>
	 * 这个方法用于设置当前和下一张位图的引用。当前位图和下一张位图是用于处理拖拽事件中的页面显示。
	 * </p>
	 * 
	 * @param currentBitmap
	 *            当前位图
	 * @param nextBitmap
	 *            下一张位图
	 */
	public void setBitmaps(Bitmap currentBitmap, Bitmap nextBitmap) {
		this.currentBitmap = currentBitmap;
		this.nextBitmap = nextBitmap;
	}

	/**
	 * 计算翻页起始点的坐标。未给出起始点时，按翻页方向和速度取靠近边缘的点。
	 * 
	 * @param startX
	 * @param startY
	 */
	@Override
	protected void calcCornerXY(Integer startX, Integer startY) {
		// Each axis snaps to its nearer edge, and the start stays within a fifth of the view from
		// it; the cross-axis offset is cut to a third of the other. Example: 480 by 800,
		// horizontal, start (400, 600) gives offsets 80 and 26, so (400, 774). Without a start
		// point, the start sits 3 pixels inside the edge picked by the sign of speed.
		Integer endX, endY;

		// 计算新的X、Y坐标
		if (startX != null && startY != null) {
			int edgeX = 0;
			if (startX > (width / 2)) {
				edgeX = width;
			}

			int edgeY = 0;
			if (startY > (height / 2)) {
				edgeY = height;
			}

			int defWidth = width / 5;
			int diff_x = Math.min(Math.abs(startX - edgeX), defWidth);
			int defHeight = height / 5;
			int diff_y = Math.min(Math.abs(startY - edgeY), defHeight);

			// 较正坐标
			if (direction.isHorizontal)
				diff_y = Math.min(diff_y, diff_x / 3);
			else
				diff_x = Math.min(diff_x, diff_y / 3);

			endX = Math.abs(edgeX - diff_x);
			endY = Math.abs(edgeY - diff_y);
		} else {
			// 设置端点坐标
			endX = 1;
			endY = 1;

			if (direction.isHorizontal) {
				if (speed < 0)
					endX = width - 3;
				else
					endX = 3;
			} else {
				if (speed < 0)
					endY = height - 3;
				else
					endY = 3;
			}
		}

		// The locals shadow the inherited endX and endY. These helpers write each value into both
		// start and end fields, so a turn begins with them equal.
		endX = setStartAndEndX(endX);
		endY = setStartAndEndY(endY);

		chooseCorner(endX, endY);
	}

	private Integer setStartAndEndX(Integer value) {
		this.endX = this.startX = value;
		return value;
	}

	private Integer setStartAndEndY(Integer value) {
		this.endY = this.startY = value;
		return value;
	}

	/**
	 * 根据起始坐标确定翻页角，并判断翻页角是否位于左下或右上
	 * 
	 * @param startX
	 *            开始坐标X
	 * @param startY
	 *            开始坐标Y
	 */
	public void chooseCorner(float startX, float startY) {
		// A coordinate on the midline goes to the 0 side. Example: viewWidth 480 and startX 240
		// give cornerX 0.
		if (startX <= (viewWidth / 2))
			cornerX = 0;
		else
			cornerX = viewWidth;

		if (startY <= (viewHeight / 2))
			cornerY = 0;
		else
			cornerY = viewHeight;

		// True only for the bottom-left and top-right corners; the shadow steps use it to choose
		// mirrored gradients and which side their strips go on.
		if ((cornerX == 0 && cornerY == viewHeight) || (cornerX == viewWidth && cornerY == 0))
			isRightSide = true;
		else
			isRightSide = false;
	}

	/**
	 * 启动滚动动画
	 * 
	 * @param duration
	 *            滚动时长
	 */
	void startScroll(int duration) {
		// The scroll ends beyond the far side: at -viewWidth for a right corner and 2 × viewWidth
		// for a left one, and vertically at viewHeight or 1. Example: width 480, touch x 400,
		// right corner gives dx -880.
		int dx, dy;

		if (cornerX > 0)
			dx = -(int) (viewWidth + touchPoint.x);
		else
			dx = (int) (viewWidth - touchPoint.x + viewWidth);

		if (cornerY > 0)
			dy = (int) (viewHeight - touchPoint.y);
		else
			dy = (int) (1 - touchPoint.y);

		if (scroller != null) {
			scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, dx, dy, duration);
		}
	}

	@Override
	protected void drawPage(Canvas canvas) {
		// The order matters. calcBezierPoints runs first. drawCurrentPageArea builds pageAreaPath for
		// the later clips. drawNextPageAreaAndShadow sets the foldAngle that drawCurrentBackArea
		// reads. The flap is drawn last, so it is on top.
		setBitmaps(getCurrentBitmap(), getNextBitmap());

		// 绘制背景颜色
		backgroundPaint.setColor(com.velrizo.mylibrary.ui.android.util.ColorUtil.getBackgroundColor(com.velrizo.mylibrary.ui.android.util.ColorUtil.getPixelColor(currentBitmap)));
		Rect rect = new Rect(0, 0, this.viewWidth, this.viewHeight);
		canvas.drawRect(rect, backgroundPaint);

		// 计算四个顶点的坐标
		calcBezierPoints();

		// 绘制当前页未翻起的区域
		drawCurrentPageArea(canvas, currentBitmap, this.pageAreaPath);
		// 绘制下一页可见区域及阴影
		drawNextPageAreaAndShadow(canvas, nextBitmap);
		// 绘制翻起页边缘的阴影
		drawCurrentPageShadow(canvas);
		// 绘制翻起页背面及阴影
		drawCurrentBackArea(canvas, currentBitmap);
	}

	/**
	 * 设置动画类的尺寸参数
	 * 
	 * @param width
	 *            屏幕宽度（单位：pixel）
	 * @param height
	 *            屏幕高度（单位：pixel）
	 */
	@Override
	public void setViewSize(int width, int height) {
		// 检查宽度和高度是否有效
		if (width > 0 && height > 0) {
			// 设置视图宽度和高度
			viewWidth = width;
			viewHeight = height;
		} else {
			// Non-positive sizes fall back to the screen size from the ServiceLocator instance
			// cast to BookState, minus 20 in width; a null instance keeps the previous sizes.
			BookState l_bookState = (BookState)ServiceLocator.getInstance();
			if(l_bookState!=null){
				viewWidth = l_bookState.screenWidth.getValue() - 20;
				viewHeight = l_bookState.screenHeight.getValue() ;
			}
		}

		// 计算对角线长度
		diagonalLength = (float) Math.hypot(viewWidth, viewHeight);
	}

	/**
	 * 绘制当前页翻起部分两条边上的阴影
	 * 
	 * @param canvas
	 *            画布
	 */
	public void drawCurrentPageShadow(Canvas canvas) {
		// 定义折叠角度
		double foldAngle;
		// The angle is π/4 minus the direction from bezierControl1 to touchPoint, with the y
		// difference negated on one side; pageCenterX and pageCenterY lie a fixed distance from
		// touchPoint along it.
		if (isRightSide)
			foldAngle = (Math.PI / 4 - Math.atan2(bezierControl1.y - touchPoint.y, touchPoint.x - bezierControl1.x));
		else
			foldAngle = (Math.PI / 4 - Math.atan2(touchPoint.y - bezierControl1.y, touchPoint.x - bezierControl1.x));

		// 阴影区域顶点相对触摸点的偏移
		double offsetX = Math.cos(foldAngle) * 35.35;
		double offsetY = Math.sin(foldAngle) * 35.35;

		float pageCenterX = (float) (offsetX + touchPoint.x);
		float pageCenterY;
		if (isRightSide)
			pageCenterY = (float) (offsetY + touchPoint.y);
		else
			pageCenterY = (float) (touchPoint.y - offsetY);

		shadowAreaPath.reset();
		shadowAreaPath.moveTo(pageCenterX, pageCenterY);
		shadowAreaPath.lineTo(touchPoint.x, touchPoint.y);
		shadowAreaPath.lineTo(bezierControl1.x, bezierControl1.y);
		shadowAreaPath.lineTo(bezierStart1.x, bezierStart1.y);
		shadowAreaPath.close();

		canvas.save();
		// XOR with pageAreaPath keeps only what lies outside the curled region, so the shadow
		// falls on the flat page beside the flap edge.
		canvas.clipPath(pageAreaPath, Region.Op.XOR);
		canvas.clipPath(shadowAreaPath, Region.Op.INTERSECT);

		int shadowLeft;
		int shadowRight;
		GradientDrawable d1;

		// 绘制折叠阴影
		if (isRightSide) {
			// The strip sits right of bezierControl1.x when isRightSide is true and left
			// otherwise. It reaches diagonalLength upward and is rotated about bezierControl1 by
			// the edge's angle from the vertical.
			shadowLeft = (int) (bezierControl1.x);
			shadowRight = (int) bezierControl1.x + 25;
			d1 = rightPageShadowDrawable;
		} else {
			shadowLeft = (int) (bezierControl1.x - 25);
			shadowRight = (int) bezierControl1.x + 1;
			d1 = leftPageShadowDrawable;
		}
		float mDegrees = (float) Math.toDegrees(Math.atan2(touchPoint.x - bezierControl1.x, bezierControl1.y
				- touchPoint.y));
		canvas.rotate(mDegrees, bezierControl1.x, bezierControl1.y);

		d1.setBounds(shadowLeft, (int) (bezierControl1.y - diagonalLength), shadowRight, (int) (bezierControl1.y));
		d1.draw(canvas);
		canvas.restore();

		// The second pass shades the edge through bezierControl2 the same way, with horizontal
		// gradients and an angle from the x axis.
		shadowAreaPath.reset();
		shadowAreaPath.moveTo(pageCenterX, pageCenterY);
		shadowAreaPath.lineTo(touchPoint.x, touchPoint.y);
		shadowAreaPath.lineTo(bezierControl2.x, bezierControl2.y);
		shadowAreaPath.lineTo(bezierStart3.x, bezierStart3.y);
		shadowAreaPath.close();

		canvas.save();
		canvas.clipPath(pageAreaPath, Region.Op.XOR);
		canvas.clipPath(shadowAreaPath, Region.Op.INTERSECT);

		int shadowTop;
		int bottom;
		GradientDrawable d2;

		if (isRightSide) {
			shadowTop = (int) (bezierControl2.y);
			bottom = (int) (bezierControl2.y + 25);
			d2 = topShadowDrawable;
		} else {
			shadowTop = (int) (bezierControl2.y - 25);
			bottom = (int) (bezierControl2.y + 1);
			d2 = bottomShadowDrawable;
		}
		mDegrees = (float) Math.toDegrees(Math.atan2(bezierControl2.y - touchPoint.y, bezierControl2.x - touchPoint.x));
		canvas.rotate(mDegrees, bezierControl2.x, bezierControl2.y);

		// l is bezierControl2's distance from the origin after a negative y is shifted by
		// viewHeight; beyond diagonalLength both bounds are offset left by l.
		float adjustedY = bezierControl2.y < 0 ? bezierControl2.y - viewHeight : bezierControl2.y;
		int l = (int) Math.hypot(bezierControl2.x, adjustedY);
		if (l > diagonalLength) {
			d2.setBounds((int) (bezierControl2.x - 25) - l, shadowTop, (int) (bezierControl2.x + diagonalLength) - l,
					bottom);
		} else {
			d2.setBounds((int) (bezierControl2.x - diagonalLength), shadowTop, (int) (bezierControl2.x), bottom);
		}

		d2.draw(canvas);
		canvas.restore();
	}

	/**
	 * x and y are unused; the result depends on the drag direction and the half the start point is
	 * in. Example: rightToLeft with startX in the right half gives next.
	 */
	@Override
	PageIndex getDirection(int x, int y) {
		PageIndex res = PageIndex.current;
		if (direction != null)
			switch (direction) {
			case leftToRight:
				if (startX < width / 2)
					res = PageIndex.next;
				else
					res = PageIndex.previous;
				break;
			case rightToLeft:
				if (startX < width / 2)
					res = PageIndex.previous;
				else
					res = PageIndex.next;
				break;
			case up:
				if (startY < height / 2)
					res = PageIndex.previous;
				else
					res = PageIndex.next;
				break;
			case down:
				if (startY < height / 2)
					res = PageIndex.next;
				else
					res = PageIndex.previous;
				break;
			default:
				break;
			}
		return res;
	}

	@Override
	protected boolean supportsDrag() {
		return true;
	}

	@Override
	void continueAnimation() {
		if (getMode().isAuto && scroller != null) {
			if (scroller.isFinished()) {
				terminate();
			}

			// speed grows by speedFactor after each step, so each call moves further than the
			// last.
			int step = (int) Math.abs(speed);
			speed = speed * speedFactor;

			// tx and ty are the start side's edges; forward targets lie one view past the far
			// side, other targets are that starting edge.
			int tx = 0;
			if (startX > (width / 2))
				tx = width;

			int ty = 0;
			if (startY > (height / 2))
				ty = height;

			// 动画终点
			int targetX, targetY;
			if (getMode() == AnimationState.AnimatedScrollingForward) {
				if (tx == 0)
					targetX = width * 2;
				else
					targetX = -width;
				if (ty == 0)
					targetY = height * 2;
				else
					targetY = -height;
			} else {
				targetX = tx;
				targetY = ty;
			}

			int sx, sy, dis_x, dis_y;
			dis_x = Math.abs(endX - tx);
			dis_y = Math.abs(endY - ty);

			// The axis with the longer distance moves proportionally further. Example: distances
			// 100 and 300 with step 10 give sx 10 and sy 30.
			if ((dis_x == 0) || (dis_y == 0)) {
				sx = sy = step;
			} else {
				if (dis_x < dis_y) {
					sx = step;
					sy = (step * dis_y) / dis_x;
				} else {
					sx = (step * dis_x) / dis_y;
					sy = step;
				}
			}

			// Reused as flags, where 1 means the coordinate increases.
			dis_x = 0;
			dis_y = 0;

			if (getMode() == AnimationState.AnimatedScrollingForward) {
				if (tx == 0)
					dis_x = 1;
				if (ty == 0)
					dis_y = 1;
			} else {
				if (tx != 0)
					dis_x = 1;
				if (ty != 0)
					dis_y = 1;
			}

			if (dis_x != 0) {
				endX += sx;
				if (endX >= targetX) {
					terminate();
				}
			} else {
				endX -= sx;
				if (endX <= targetX) {
					terminate();
				}
			}

			if (dis_y != 0) {
				endY += sy;
				if (endY >= targetY) {
					terminateVertical();
				}
			} else {
				endY -= sy;
				if (endY <= targetY) {
					terminateVertical();
				}
			}
		}
	}

	/**
	 * 初始化绘制所需的路径、阴影、Paint对象和颜色过滤器，只执行一次。
	 */
	@Override
	protected void initPaints() {
		if (!initialized) {
			pageAreaPath = new Path();
			shadowAreaPath = new Path();
			initShadowDrawables();
			bitmapPaint = new Paint();
			bitmapPaint.setStyle(Paint.Style.FILL);
			backgroundPaint = new Paint();
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setColor(0x20FFFFFF);

			ColorMatrix cm = new ColorMatrix();
			float array[] = { 0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80.0f, 0, 0, 0.55f, 0, 80.0f, 0, 0, 0, 0.2f, 0 };
			cm.set(array);
			shadowColorFilter = new ColorMatrixColorFilter(cm);
			matrix = new Matrix();

			// With the corner at (0, 0), a touch of exactly (0, 0) would make both divisors in
			// calcBezierPoints zero.
			touchPoint.x = 0.01f;
			touchPoint.y = 0.01f;
			initialized = true;
		}
	}

	/**
	 * 停止动画运行
	 * 
	 * <p>
	 * 如果scroller非空且尚未结束，函数会中止其动画运行。
	 * </p>
	 */
	public void stopAnimation() {
		if (scroller != null && !scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}
}
