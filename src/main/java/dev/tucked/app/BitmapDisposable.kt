package dev.tucked.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/** Recycles the given bitmap when the owning effect is disposed. */
internal class BitmapDisposable(private val bitmap: Bitmap?) : DisposableEffectResult {
  /**
   * Runs once per disposed effect. The bitmap must not be drawn after this.
   */
  override fun dispose() { bitmap?.recycle() }
}
