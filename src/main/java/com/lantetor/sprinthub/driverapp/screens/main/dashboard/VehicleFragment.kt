/*
 * Shows the vehicles returned by AvailableVehicle as a filterable list. A tap stores the chosen
 * vehicle in vehicleListView.currentVehicleEmb and opens the input screen with fromDashboard
 * false. Each onStart reloads the data. On success, setVehicle fills vehicleEmbSelected, publishes
 * it to currentVehicleEmbList, and its observer builds the adapter kept in list. The text watcher
 * rebuilds searchedVehicleEmbSelected and the adapter rows from vehicleEmbSelected. The click
 * listener picks from the searched list whenever the search field has text. Typing and clicking
 * both rely on vehicleEmbSelected having been assigned by a successful, non-empty load.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.AvailableVehicle
import com.lantetor.sprinthub.driverapp.models.local.VehicleEmb
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.Loader

class VehicleFragment : BaseFragment() {

  // region Variables
  private lateinit var vehicleEmbSelected: List<VehicleEmb>

  /**
   * Null until the first successful load, so before then the text watcher filters but changes no
   * rows.
   */
  private var list: ArrayAdapter<String>? = null
  /**
   * A filtered subset of vehicleEmbSelected, rebuilt on every text change and read by the click
   * listener only while the search field is non-empty.
   */
  private lateinit var searchedVehicleEmbSelected: List<VehicleEmb>

  // endregion Variables

  // region Default Methods Override
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(R.layout.fragment_vehicle, container, false)
  }

  /**
   * Runs on every start, so coming back from the input screen fetches the list again.
   */
  override fun onStart() {
    super.onStart()
    context?.let { context ->
      getVehicle(context)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    /** On Click Item **/
    requireView().findViewById<ListView>(R.id.vehicleList).setOnItemClickListener { parent, view, position, id ->
      onClickVehicleItem(
        if (requireView().findViewById<EditText>(R.id.vehicleSearchInp).text.isNotEmpty()) {
          // While text is present the adapter rows were rebuilt from the filtered list, so the
          // position indexes that list.
          searchedVehicleEmbSelected[position]
        } else {
          vehicleEmbSelected[position]
        }
      )
    }

    // region Search View Listener

    /** Add Listener **/
    requireView().findViewById<EditText>(R.id.vehicleSearchInp).addTextChangedListener(
      object :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          // Case-insensitive substring match on "name - id". Typing "12" keeps a vehicle whose id
          // is 123, and an empty query keeps every vehicle.
          searchedVehicleEmbSelected = vehicleEmbSelected.filter { vehicleEmb ->
            "${vehicleEmb.name} - ${vehicleEmb.id}".toLowerCase().indexOf(
              s.toString().toLowerCase()
            ) >= 0
          }
          // ArrayAdapter's clear and add notify the ListView by default, so the visible rows
          // follow the filter.
          list?.let { list ->
            list.clear()
            searchedVehicleEmbSelected.forEach { embSelected ->
              list.add("${embSelected.name} - ${embSelected.id}")
            }
          }

        }

        override fun afterTextChanged(s: Editable?) {
        }
      }
    )

    // endregion Search View Listener
  }
  // endregion Default Methods Override

  // region Private Methods
  /** On Item Click **/
  private fun onClickVehicleItem(vehicleEmbSelected: VehicleEmb) {

    /** Set Selected Item **/
    vehicleListView.currentVehicleEmb.value = vehicleEmbSelected

    /** Redirect To Form **/
    findNavController().navigate(
      VehicleFragmentDirections.actionVehicleFragmentToInputFragment(
        false
      )
    )
  }
  // endregion Private Methods

  // region Internet Calls
  private fun getVehicle(context: Context) {
    /** On Loading **/
    Loader.showLoading(context, context.getString(R.string.vehicle_load_vehicle))
    // The callback hides the loader first, whatever the outcome.
    AvailableVehicle.execute(context) { apiResponse ->
      Loader.hideLoading()
      if (apiResponse.type == ApiResultType.OK) {
        // The data or its result may be null; setVehicle treats that the same as an empty list.
        setVehicle(context, apiResponse.data?.result)
      } else {
        /** Predefined Network Error Message **/
        showToast(apiResponse.errorMessage ?: context.getString(R.string.network_error))
      }
    }
  }
  // endregion Internet Calls

  // region Logical Methods

  private fun setVehicle(context: Context, result: ItemsTotalCount<VehicleEmb>?) {
    // On null or empty input it only shows a toast, leaving any earlier list and
    // vehicleEmbSelected unchanged.
    if (result == null || result.items.isEmpty()) {
      /** No Vehicle Found **/
      showToast(context.getString(R.string.no_vehicle_found))
    } else {
      // From here on the text watcher and the click listener can read this field.
      vehicleEmbSelected = result.items

      /** Show On The List And Observe On Current Vehicle Emb **/
      vehicleListView.currentVehicleEmbList.value = vehicleEmbSelected
      // Each onStart reload reaches this point, so old observers are dropped first; otherwise
      // every reload would stack another observer rebuilding the adapter. Observing after setting
      // the value still runs the observer once, because LiveData delivers the latest value to a
      // newly active observer.
      vehicleListView.currentVehicleEmbList.removeObservers(this)
      vehicleListView.currentVehicleEmbList.observe(this,
        Observer {
          // A new adapter replaces list on each emission, so the text watcher edits the adapter
          // that is currently shown. Rows come from the captured result.items, not from the
          // emitted value.
          requireView().findViewById<ListView>(R.id.vehicleList).adapter =
            ArrayAdapter<String>(
              context,
              R.layout.list_med_white,
              result.items.map { it.title(context) }
            )
              .also { list = it }
          // The search field stays hidden until a non-empty result has been shown.
          requireView().findViewById<View>(R.id.vehicleSearchView).visibility = View.VISIBLE
          // A restored search query is applied again to the refreshed rows.
          requireView().findViewById<EditText>(R.id.vehicleSearchInp).let { searchInp ->
            if (searchInp.text.isNotEmpty()) {
              // Setting the same text fires onTextChanged, which refilters into the new adapter.
              searchInp.setText(searchInp.text.toString())
              // Puts the cursor back at the end of the re-applied text.
              searchInp.setSelection(searchInp.text.length)
            }
          }
        }
      )
    }
  }
  // endregion Logical Methods
}
