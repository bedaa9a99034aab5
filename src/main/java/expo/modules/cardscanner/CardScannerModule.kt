package expo.modules.cardscanner

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope

class CardScannerModule : Module() {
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
      AsyncFunction("updateIndex").Coroutine(CoroutineViewType1, CoroutineScope::CoroutineSuspend2)
      AsyncFunction("scan").Coroutine(CoroutineViewType3, CoroutineIntType4, CoroutineScope::CoroutineSuspend5)
      AsyncFunction("focus").Coroutine(
        CoroutineViewType6, CoroutineFloatType7, CoroutineFloatType8, CoroutineScope::CoroutineSuspend9
      )
      OnViewDestroys(ViewDestroyRelease)
    }
  }
}

fun cardScannerModuleDefinition1_11_5_1(view: CardScannerView): Any? = view.updateIndex()

fun cardScannerModuleDefinition1_11_6_1(view: CardScannerView, value: Int): Any? = view.scan(value)

fun cardScannerModuleDefinition1_11_7_1(view: CardScannerView, firstValue: Float, secondValue: Float): Any? =
  view.focus(firstValue, secondValue)
