package com.ee.fakeproof

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class ScaledSurfaceView(ctx: Context, attrs: AttributeSet?) :
    SurfaceView(ctx, attrs, 0) {
  private var aspectRatio = 0f

  fun setScaledSize(width: Int, height: Int) {
    // Both sides must be positive so the ratio is finite and nonzero, since zero means unset in
    // onMeasure.
    require(width > 0) { "Scaled width must be > 0" }
    require(height > 0) { "Scaled height must be > 0" }
    // For example, 1920 by 1080 gives about 1.78.
    aspectRatio = width.toFloat() / height
    Log.d(
        "ScaledSurfaceView",
        "Set fixed w:$width h:$height, aspect ratio $aspectRatio"
    )
    // Create new surface with updated width and height
    this.holder.setFixedSize(width, height)
    // Triggers a new measure pass so that onMeasure applies the new ratio.
    requestLayout()
  }

  /** Resize to maximum dimension to fit SurfaceView container, while maintaining aspect ratio  */
  @SuppressLint("DrawAllocation")
  public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec)
    val specHeightSize = View.MeasureSpec.getSize(heightMeasureSpec)

    // Finalize dimensions
    var width = specWidthSize
    var height = specHeightSize

    // No aspect ratio set yet, keep the container size
    if (aspectRatio != 0f) {

      // Scale width to achieve correct ratio
      val scaledWidth = (height * aspectRatio).roundToInt()

      // Keep the scaled width inside the container
      val normWidth = min(
          specWidthSize.toLong(), scaledWidth.toLong()
      ).toInt()

      // The width follows height times the ratio but is capped at the container width, and then
      // the height follows the capped width. For example, height 1000 and ratio 1.78 give 1778,
      // which is capped to a container width of 1080, with height 607.
      width = normWidth
      if (normWidth < scaledWidth) height = (normWidth / aspectRatio).roundToInt()
      Log.d(
          "ScaledSurfaceView",
          "Measured dimensions set w:$width h:$height"
      )
    }

    // Update measured dimensions
    setMeasuredDimension(width, height)
  }
}
