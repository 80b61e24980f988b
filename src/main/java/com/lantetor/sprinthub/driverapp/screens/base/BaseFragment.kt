/*
 * Base fragment for the driver app's screens. It gives subclasses lazily built view models and
 * preference singletons, toast, loader and speech helpers, keyboard handling, and a builder for
 * order status requests. Most lazy properties read the host activity or context the first time
 * they are used. Because of that, they must first be read while the fragment is attached. The
 * incident check is an asynchronous flow: it shows a loader, fetches incident types, and then
 * navigates only if the fragment is still on the expected destination.
 */
package com.lantetor.sprinthub.driverapp.screens.base

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.incident_types.GetAllIncidentTypes
import com.lantetor.sprinthub.driverapp.models.db.DriveViewModel
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveInjector
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.OrderIncidentFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.DebuggingPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetProfilePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import com.lantetor.sprinthub.driverapp.utils.view.GalleryViewModel
import com.lantetor.sprinthub.driverapp.utils.view.TransactionViewModel
import com.lantetor.sprinthub.driverapp.utils.view.VehicleListViewModel

open class BaseFragment : Fragment() {

  companion object {
    const val TAG = "BaseFragment"
  }


  /**
   * If there is no activity at the first read, this yields null, and lazy keeps that null for
   * every later read.
   */
  protected val driverView by lazy {
    activity?.let {
      ViewModelProviders
          .of(it, DriveInjector.provideViewModelFactory(it.applicationContext))
          .get(DriveViewModel::class.java)
    }
  }

  /**
   * These view models are scoped to the activity, so fragments of the same activity share them.
   * The first read throws if the fragment is detached.
   */
  protected val transactionView by lazy {
    ViewModelProviders.of(requireActivity()).get(TransactionViewModel::class.java)
  }
  protected val vehicleListView by lazy {
    ViewModelProviders.of(requireActivity()).get(VehicleListViewModel::class.java)
  }

  val galleryView by lazy {
    ViewModelProviders.of(requireActivity()).get(GalleryViewModel::class.java)
  }

  val loginPref by lazy { LoginPreferences.getInstance(requireActivity().applicationContext) }
  protected val getProfilePref by lazy { GetProfilePreferences.getInstance(requireActivity().applicationContext) }
  val getStopsPref by lazy { GetStopsPreferences.getInstance(requireActivity().applicationContext) }
  /**
   * This is null if there is no context at the first read, and it stays null afterwards.
   */
  protected val debuggingPref by lazy { context?.let { DebuggingPreferences.getInstance(it) } }

  private val settingsPref by lazy { context?.let { SettingsPreferences.getInstance(it) } }

  /**
   * This is non-null only when the host is a MainActivity that exposes a speech engine.
   */
  protected val voiceNotification: TextToSpeech? by lazy { (activity as? MainActivity)?.voiceNotification }

  private var baseLoaderDialog: BaseLoaderFragment? = null

  /**
   * The first read throws a NullPointerException if the fragment has no context.
   */
  val writeLog by lazy { Logger.getInstance(context!!) }

  protected var edition: String? = null

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Hides any soft keyboard left open by the previous screen each time a view is created.
    view.hideKeyboard()
  }

  fun showToast(message: String) = toast(message = message, isShort = true)

  /**
   * The member and this extension would both compile to a method taking one String, so a separate
   * JVM name avoids the signature clash. The same applies to the other JvmName helpers below.
   */
  @JvmName("showStringToast")
  protected fun String.showToast() = showToast(this)

  fun showToastLong(message: String) = toast(message = message, isShort = false)

  fun speakQueueAdd(message: String) = speak(message, TextToSpeech.QUEUE_ADD)

  protected fun speakQueueFlush(message: String) = speak(message, TextToSpeech.QUEUE_FLUSH)

  /**
   * Speaks only when the setting is explicitly true. For example, "Stop 12" becomes "Stop 1,2,".
   * QUEUE_ADD appends to the current speech, while QUEUE_FLUSH replaces it.
   */
  private fun speak(message: String, type: Int) {
    if (settingsPref?.voiceNotificationEnabled == true) {
      // Put a comma after every digit
      val msg = message.replace("[0-9]".toRegex()) { "${it.value}," }
      voiceNotification?.speak(msg, type, null, null)
    }
  }

  protected fun speakStop() {
    // Stops speech only while the engine reports that it is speaking.
    if (voiceNotification?.isSpeaking == true)
      voiceNotification?.stop()
  }

  protected fun showLoader(message: String) = loader(hide = false, message = message)

  protected fun hideLoader() = loader(hide = true)

  protected fun Boolean.boolToString() =
      if (this) getString(R.string.str_true) else getString(R.string.str_false)

  /**
   * Compares the NavController's current destination id with the given id; the result is false
   * when there is no current destination.
   */
  fun isActive(id: Int) =
      (findNavController().currentDestination)?.id == id

  protected fun setStatusForOrders(orders: List<Int>, ordersType: List<OrderStatusTypeItem>,
                                   setStatus: String, note: String? = null): SetStatusForOrdersReq? {
    // Returns null early only when the fragment is both not visible and has no activity.
    if (!isVisible && activity == null)
      return null

    val date = DateUtils.getDate(getString(R.string.default_date_pattern),
        getString(R.string.default_timezone))
    // Without a known location, the user gets a toast and no request is built.
    val latlng = loginPref.currentLocation ?: run {
      showToast(getString(R.string.current_location_not_found))
      return null
    }
    // Looks up the status id by code and takes the first match. If no type has that code, it
    // returns null silently.
    val default = ordersType.firstOrNull { it.code == setStatus }?.id ?: return null

    // Builds one item per order id, each with the same location, note, status id and timestamp.
    // For example, orders [5, 7] with matching status id 3 give two items, both with status 3.
    val setStatusForOrdersItem = orders.map {
      SetStatusForOrdersItem(latlng, note, it, default, date)
    }

    return SetStatusForOrdersReq(setStatusForOrdersItem)
  }

  protected fun Context.checkIncident(destinationId: Int) {
    val destination = RouteFragment.destination

    // This branch runs only when some order of the current route destination still has no incident
    // sent. A null destination or null orders go to the else branch.
    if ((destination?.orders?.any { !it.incidentSent } == true)) {
      Loader.showLoading(this, getString(R.string.getting_incident_types))
      GetAllIncidentTypes.executeFallbackLocal(this) { result ->
        Loader.hideLoading()
        when {
          !result.isNullOrEmpty() -> {
            // The callback may arrive after the user has moved on. It navigates only if the
            // fragment is still added and the graph still shows destinationId; otherwise the
            // fetched types are dropped.
            if (isAdded && isActive(destinationId)) {
              OrderIncidentFragment.incidentTypes = ArrayList(result)
              findNavController().navigate(R.id.orderIncidentFragment)
            }
          }
          else -> showToast(getString(R.string.incident_types_not_found))
        }
      }
    } else {
      val prompt = getString(R.string.incident_report_created_in)
      // Names the destination by its contact title, or falls back to the "unnamed" string.
      val unknown = destination?.contact?.getTitle(
          this, getString(R.string.edition_antech)) ?: getString(R.string.unnamed)
      showToast(String.format(prompt, unknown))
    }

  }

  @JvmName("checkIncidentIn")
  protected fun checkIncident(context: Context, currentId: Int) = context.checkIncident(currentId)

  private fun loader(hide: Boolean, message: String = "") {
    // Hiding does nothing unless a loader was shown before. Showing stores the new dialog so that
    // it can be hidden later.
    activity?.let { activity ->
      activity.supportFragmentManager?.let { fragment ->
        if (hide) baseLoaderDialog?.let { BaseLoaderFragment.hide(fragment, baseLoaderDialog!!) }
        else baseLoaderDialog = BaseLoaderFragment.show(fragment, message)
      }
    }
  }

  protected fun EditText.enterHitListener(callback: () -> Unit) {
    setOnKeyListener(object : View.OnKeyListener {
      override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Only the ENTER key-down runs the callback; every other key and action passes through
        // unconsumed.
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
          callback()
          // Consume the key only while the field is empty
          return this@enterHitListener.text.toString().isEmpty()
        }
        return false
      }
    })
  }

  @JvmName("enterHitListenerOn")
  protected fun enterHitListener(editText: EditText, callback: () -> Unit) = editText.enterHitListener(callback)

  /**
   * When progressHide is true, the bar is hidden and the listed views are enabled; when it is
   * false, the bar shows and they are disabled. Each element must be a MenuItem or a View,
   * otherwise the cast throws.
   */
  protected fun progressHide(
      progressHide: Boolean, progress: ProgressBar, vararg disableView: Any?) {

    progress.visibility = if (progressHide) View.INVISIBLE else View.VISIBLE

    disableView.forEach {
      when (it) {
        is MenuItem -> it.isEnabled = progressHide
        else -> (it as View).isEnabled = progressHide
      }
    }
  }

  private fun toast(message: String, isShort: Boolean) {
    // Nothing is shown without an activity. Below Android 11, a standard centered toast is used.
    // From Android 11 on, a custom inflated layout is set as the toast's view.
    activity?.let { activity ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        val toast = Toast.makeText(context, message, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
      } else {
        val toast = Toast(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.view_custom_toast, null)
        view.findViewById<TextView>(R.id.toastMsg).text = message
        toast.view = view
        toast.duration = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
      }
    }
  }

  protected fun View.hideKeyboard() {
    // Hides the soft keyboard attached to this view's window.
    val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
  }

  @JvmName("hideKeyboardOf")
  protected fun hideKeyboard(view: View) = view.hideKeyboard()
}
