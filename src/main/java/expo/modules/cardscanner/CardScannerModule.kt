/*
 * Declares the CardScanner native module: a status function backed by IndexStore, and a scanner
 * view. The view's props set fields on the view or IndexStore's single shared hubLambda, so the
 * last value set applies to every view. Its async functions reach the view through the coroutine
 * wrappers and the run functions below. scan and updateIndex run on the default dispatcher and
 * focus on the main thread.
 */
package expo.modules.cardscanner

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope

class CardScannerModule : Module() {
  /**
   * Read on every access; it throws with this message once the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context is gone" }

  override fun definition() = ModuleDefinition {
    Name("CardScanner")

    AsyncFunction("getIndexStatus") { IndexStore.status(context) }

    View(CardScannerView::class) {
      Events("onIndexProgress")
      Prop("active", ActivePropType) { view: CardScannerView, active: Boolean -> view.setActive(active) }
      Prop("sound", SoundPropType) { view: CardScannerView, sound: Boolean -> view.sound = sound }
      Prop("hubLambda", HubLambdaPropType) { _: CardScannerView, lambda: Float -> IndexStore.hubLambda = lambda }
      Prop("manifestUrl", ManifestUrlPropType) { view: CardScannerView, url: String -> view.manifestUrl = url }
      AsyncFunction("updateIndex").Coroutine(UpdateIndexViewType, CoroutineScope::updateIndexCoroutine)
      AsyncFunction("scan").Coroutine(ScanViewType, ScanCountType, CoroutineScope::scanCoroutine)
      AsyncFunction("focus").Coroutine(
        FocusViewType, FocusXType, FocusYType, CoroutineScope::focusCoroutine
      )
      OnViewDestroys(ViewDestroyRelease)
    }
  }
}

fun runUpdateIndex(view: CardScannerView): Any? = view.updateIndex()

fun runScan(view: CardScannerView, k: Int): Any? = view.scan(k)

fun runFocus(view: CardScannerView, x: Float, y: Float): Any? =
  view.focus(x, y)
