/*
 * Draws a record-player widget: a background disc, a cover image inset in a disc graphic, and a
 * needle that swings onto the disc. After inflation, onFinishInflate finds the children by id and
 * sizes and places them, every size being a fixed fraction of the screen width or height read in
 * the constructor. setMusicCoverImage builds the cover drawable and the rotation animator that
 * play and pause drive, so it must run before either of them. play lowers the needle and starts or
 * resumes the spin, and pause holds the spin and lifts the needle by reversing its animation.
 * playState decides whether a newly set cover starts spinning at once.
 */
package com.lorvilia.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.tool.DisplayUtil;

public class DiscView extends RelativeLayout{
    // 动画时长
    public static final int ROTATE_DURATION = 500;

    /**
     * This class only ever assigns PLAY and PAUSE; STOP is the value before the first play.
     */
    public enum PlayState{PLAY,PAUSE,STOP}

    public enum ControlAction{PLAY,PAUSE,NEXT,LAST,STOP}

    private RelativeLayout discContainer;

    /**
     * Swings the needle from -30° to 0°; built once in onFinishInflate after needleView is found.
     */
    private ObjectAnimator needleAnimator;

    /**
     * Null until the first setMusicCoverImage, and replaced on each later call; play and pause use
     * it without a null check.
     */
    private ObjectAnimator coverAnimator;

    private ImageView needleView;

    /**
     * Read once at construction; every size and margin in this view is derived from it or from
     * screenHeight.
     */
    private int screenWidth;

    private int screenHeight;

    private PlayState playState = PlayState.STOP;

    public DiscView(Context context) {
        this(context,null);
    }

    public DiscView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public DiscView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        screenWidth = DisplayUtil.getScreenWidth(context);
        screenHeight = DisplayUtil.getScreenHeight(context);
    }

    /**
     * 将图片缩放为指定边长的正方形
     * @param size
     * @param srcBit
     * @return
     */
    private Bitmap downsample(int size,Bitmap srcBit)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int widthSample = srcBit.getWidth() / size;
        widthSample = widthSample <= 1 ?  1 : widthSample ;

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = widthSample;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        // The result is always size × size, so non-square art is stretched rather than
        // cropped.
        return Bitmap.createScaledBitmap(srcBit, size, size, true);
    }

    /**
     * 创建专辑封面图
     * @param bitmap
     * @return
     */
    private Drawable createDiscDrawable(Bitmap bitmap) {
        // About 75% of the screen width; on a 1080 px wide screen this is 812 px.
        int discDiameter = (int)(screenWidth * 0.75277776f);
        // 生成碟片
        Bitmap discSrcBit = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_disc);
        Bitmap discBitmap = Bitmap.createScaledBitmap(discSrcBit,discDiameter, discDiameter, false);
        // The cover becomes a square of about 49% of the width, 533 px on a 1080 px screen.
        bitmap = downsample((int)(screenWidth * 0.49351853f), bitmap);

        //Bitmap中间插入封面
        BitmapDrawable discDrawable = new BitmapDrawable(discBitmap);
        RoundedBitmapDrawable coverDrawable = RoundedBitmapDrawableFactory.create(getResources(),bitmap);
        discDrawable.setAntiAlias(true);
        coverDrawable.setAntiAlias(true);
        Drawable[] drawables = new Drawable[2];
        // The cover is layer 0 and the disc layer 1, so the disc graphic is drawn above the cover.
        drawables[0] = coverDrawable;
        drawables[1] = discDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // Half of about 26% of the width, 139 px at 1080 px; insetting the cover by this on every
        // side of the 812 px disc leaves it a 534 px square in the middle.
        int discRingWidth = (int) (screenWidth * 0.25925922f / 2.0f);
        layerDrawable.setLayerInset(0, discRingWidth, discRingWidth, discRingWidth, discRingWidth);
        return layerDrawable;
    }

    /**
     * 初始化背景
     */
    private void initBackground() {
        ImageView ivBackground = findViewById(R.id.ivDiscBlackgound);
        ivBackground.setImageDrawable(getDiscBlackgroundDrawable());
        // About 9.9% of the screen height, 190 px at 1920 px; initDiscContainer uses the same
        // fraction, so the background and the disc line up.
        int marginTop = (int) (screenHeight * 0.098958336f);
        RelativeLayout.LayoutParams params = (LayoutParams) ivBackground.getLayoutParams();
        params.setMargins(0, marginTop, 0, 0);
        ivBackground.setLayoutParams(params);
    }

    /**
     * 初始化播放的唱针
     */
    private void initNeedle() {
        needleView = findViewById(R.id.ivNeedle);
        //初始化唱针数据
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_needle);
        // At 1080×1920 the needle bitmap is 276×412 px.
        int needleWidth = (int) (screenWidth * 0.25555557f);
        int needleHeight = (int) (screenHeight * 0.21510416f);
        Bitmap needleBitmap = Bitmap.createScaledBitmap(srcBitmap,needleWidth,needleHeight,false);
        //增加间距
        RelativeLayout.LayoutParams params = (LayoutParams) needleView.getLayoutParams();
        int margins = (int) (screenWidth * 0.46296296f);
        // A negative top margin, -42 px at 1920 px tall, lifts the needle above the disc
        // container's top edge; the left margin above is 499 px at 1080 px wide.
        int marginTop = (int) (screenHeight * 0.022395832f) * -1;
        params.setMargins(margins, marginTop, 0, 0);
        //设置旋转点
        int pivot = (int) (screenWidth * 0.039814815f);
        needleView.setPivotX(pivot);
        needleView.setPivotY(pivot);
        // Starts lifted, matching the needle animator's start value, so the first play swings it
        // down without a jump.
        needleView.setRotation(-30.0f);
        needleView.setImageBitmap(needleBitmap);
        needleView.setLayoutParams(params);
    }

    /**
     * 初始化唱针动画
     */
    private void initNeedleAnimator() {
        // Over 500 ms with acceleration; pause runs it in reverse, from 0° back to -30°.
        needleAnimator = ObjectAnimator.ofFloat(needleView, View.ROTATION, -30.0f, 0.0f).setDuration(ROTATE_DURATION);
        needleAnimator.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * 初始化专辑图
     */
    private void initDiscContainer() {
        discContainer = findViewById(R.id.vpDiscContain);
        RelativeLayout.LayoutParams params = (LayoutParams) discContainer.getLayoutParams();
        int margin = (int) (screenHeight * 0.098958336f);
        params.setMargins(0, margin, 0, 0);
        discContainer.setLayoutParams(params);
    }

    /**
     * 获取碟片背影
     * @return
     */
    private Drawable getDiscBlackgroundDrawable() {
        int discDiameter = (int) (screenWidth * 0.75277776f);
        Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_disc_blackground);
        Bitmap disBitmap = Bitmap.createScaledBitmap(srcBitmap,discDiameter,discDiameter,false);
        return RoundedBitmapDrawableFactory.create(getResources(),disBitmap);
    }

    /**
     * 暂停唱针和专辑图
     */
    public void pause(){
        playState = PlayState.PAUSE;
        // Pausing keeps the current angle, so the next play resumes the spin from there instead of
        // restarting at 0°.
        coverAnimator.pause();
        needleAnimator.reverse();//旋转逆向
    }

    /**
     * 播放器唱针和专辑图
     */
    public void play(){
        playState = PlayState.PLAY;
        needleAnimator.start();
        // isPaused is true only after pause; a freshly created cover animator is not paused and is
        // started from 0°.
        if (coverAnimator.isPaused())
        {
            coverAnimator.resume();
        }else {
            coverAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cover animator repeats forever, so it is cancelled when the view leaves the window;
        // the needle animation ends by itself.
        super.onDetachedFromWindow();
        if (coverAnimator != null) {
            coverAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The init steps need the children to exist, and initNeedleAnimator must follow
        // initNeedle, which sets needleView.
        initBackground();
        initDiscContainer();
        initNeedle();
        initNeedleAnimator();
    }

    /**
     * 显示专辑
     * @param bitmap
     */
    public void setMusicCoverImage(Bitmap bitmap){
        ImageView ivCover = findViewById(R.id.ivDisc);
        ivCover.setImageDrawable(createDiscDrawable(bitmap));
        // Each call replaces the animator with a new one for the new cover, which turns the disc
        // from 0°: at once while playing, else at the next play.
        if (coverAnimator != null) {
            coverAnimator.cancel();
        }
        coverAnimator = createCoverAnimator(ivCover);
        if (isPlaying()) {
            coverAnimator.start();
        }
    }

    /**
     * 程序逐渐的旋转碟片
     * @param imageView
     * @return
     */
    private ObjectAnimator createCoverAnimator(ImageView imageView) {
        // One turn every 20000 ms, repeated forever at constant speed: 18° per second.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView,View.ROTATION,0f,360f).setDuration(20000);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setInterpolator(new LinearInterpolator());
        return objectAnimator;
    }

    /**
     * Reflects the last play or pause call on this view, not the state of any media player.
     */
    public boolean isPlaying() {
        return playState == PlayState.PLAY;
    }
}
