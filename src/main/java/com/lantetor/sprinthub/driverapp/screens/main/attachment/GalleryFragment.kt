/*
 * Shows the attachments held in galleryView.currentImage as a selectable grid, and drives the
 * steps that add, delete and submit them. getImages rebuilds the grid adapter from that shared
 * list after every change. Taps either toggle selection, open the signature, photo or image
 * screens, or launch the device picker; onActivityResult then rotates the chosen image, saves it
 * as a JPEG and appends it to the list. Deletion runs as an AsyncTask: the adapter and the list
 * are edited on the main thread, the files are removed in the background, then the grid is
 * rebuilt. The next button picks one flow from the navigation action and the edition read in
 * setupTheme: an incident report, a standard delivery that stores attachments and enqueues a
 * status change, or navigation to the laboratory screens.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.AddMultipleOrderStatusAttachment
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order_incidents.CreateDriverOrderIncident
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.GalleryActions
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateDriverOrderIncidentReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.OrderIncidentFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.Permissions
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.GridGalleryAdapter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GalleryFragment : BaseFragment() {

	/**
	 * Mutable thresholds kept in the companion: they start at 100 and 320, and setupTheme
	 * overwrites them from the profile's app settings, so every reader sees the last value parsed.
	 */
	companion object {
		var minKilobyteSize: Int = 100
		var minPixelWidth: Int = 320
	}

	/**
	 * Set from the profile in setupTheme and passed to the signature screen, with 0 used while it
	 * is still null.
	 */
	private var currentId: Int? = null
	/**
	 * Read once when the fragment is constructed from RouteFragment's companion; later
	 * reassignments there are not seen through this field.
	 */
	private val profile = RouteFragment.profile
	/**
	 * Refers to the same list as OrderIncidentFragment.orderIncident, so clearing that list in
	 * incidentProcess also empties this one.
	 */
	var orderIncident: ArrayList<CreateDriverOrderIncidentReq> = OrderIncidentFragment.orderIncident
	var destination: DestinationEnt? = RouteFragment.destination
	/**
	 * Holds the images left after a deletion; it is filled in onPreExecute and pushed to
	 * galleryView.currentImage in onPostExecute.
	 */
	private var deleteItems: ArrayList<GallerySelector> = ArrayList()
	/**
	 * Set in setupTheme; the next button compares it with the edition strings to choose between
	 * doStandard and doLaboratory.
	 */
	private var currentEdition: String? = null

	private var gridViewAdapter: ArrayAdapter<GallerySelector>? = null
	/**
	 * Assigned in onPrepareOptionsMenu; being lateinit, any read before the menu is prepared
	 * throws.
	 */
	private lateinit var menuDelete: MenuItem
	private val attachFromGalleryRequestCode = 112
	/**
	 * Stored by checkStoragePermission while a request is pending, and invoked from
	 * onRequestPermissionsResult.
	 */
	private var permissionCallback: ((granted: Boolean) -> Unit)? = null
	/**
	 * Set during a deletion when a signature is among the removed items, so onPostExecute also
	 * clears currentPathSign.
	 */
	private var deleteSign: Boolean = false
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu run and supply the delete action.
		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.delete, menu)
	}

	/**
	 * The delete branch only opens the confirmation; files are removed in deleteItems after the
	 * positive button.
	 */
	override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
		R.id.action_delete -> {
			showDialogDelete()
			super.onOptionsItemSelected(item)
		}
		else -> super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		menuDelete = menu.findItem(R.id.action_delete)
		// The delete action starts hidden every time the menu is prepared; a long press that
		// selects an item shows it again.
		menuDelete.isVisible = false
		super.onPrepareOptionsMenu(menu)
	}

	private fun showDialogDelete() {
		context?.let {
			Dialogs.showConfirmation(
					it,
					getString(R.string.warning),
					getString(R.string.delete_attachment_message),
					false,
					getString(R.string.delete),
					getString(R.string.cancel),
					null,
					true
			) { _: DialogInterface?, which: Int ->
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteItems()
				}
			}
		}
	}

	private fun deleteItems() {
		// Runs in three phases: onPreExecute edits the adapter and the shared list on the main
		// thread, doInBackground deletes the files, and onPostExecute publishes the list and
		// rebuilds the grid.
		object : AsyncTask<Void?, Void?, String?>() {
			private val deletedFiles = ArrayList<File>()

			protected override fun onPreExecute() {
				super.onPreExecute()
				// false shows the progress state; onPostExecute passes true to end it.
				this@GalleryFragment.proofOfDeliveryProgressHide(false)
				// With no current list nothing is removed here, yet the later phases still run.
				val currentItems = galleryView.currentImage.value ?: return
				(filterGridView() ?: return).let { filteredItems ->
					gridViewAdapter?.let { adapter ->
						// Views may only be notified on the main thread; onPostExecute rebuilds the grid.
						adapter.setNotifyOnChange(false)
						deleteSign = false
						filteredItems.forEach { item ->
							deletedFiles.add(File(item.pathName))
							// A removed signature is replaced by an empty signature slot at its
							// position, so the grid keeps a place to sign again.
							if (item.isSignature) {
								adapter.insert(GallerySelector(isSignature = true), adapter.getPosition(item))
								deleteSign = true
							}
							adapter.remove(item)
							// Matches by pathName because the adapter holds copies whose selection
							// flag differs from the list entries.
							currentItems.removeAll { it.pathName == item.pathName }
						}
						// This is the same list object as galleryView.currentImage.value, edited
						// in place.
						deleteItems = currentItems
					}
				}
			}

			override fun doInBackground(vararg voids: Void?): String? {
				try {
					// Only files that still exist are deleted; onPostExecute does not use the
					// returned string.
					deletedFiles.forEach { if (it.exists()) it.delete() }
				} catch (e: IOException) {
					e.printStackTrace()
				}
				return ""
			}

			override fun onPostExecute(result: String?) {
				super.onPostExecute(result)
				proofOfDeliveryProgressHide(true)
				if (deleteSign) { galleryView.currentPathSign.value = null }
				galleryView.currentImage.value = deleteItems
				menuDelete.isVisible = false
				// Rebuilds the adapter from the updated list; selection flags set by itemUpdate
				// live only in the old adapter's copies, so all selection is cleared.
				getImages()
			}
		}.execute()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_gallery, container, false)
	}

	override fun onStart() {
		super.onStart()
		context?.let { setupTheme(it) }
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Builds the grid before any listener can read the adapter.
		getImages()
		requireView().findViewById<Button>(R.id.galleryNextBtn).setOnClickListener {
			// The incident action is checked first, so it wins over the edition; an edition
			// matching neither string only shows a toast.
			when {
				args.action == GalleryActions.ORDER_INCIDENT.value -> {
					context?.let { doIncident(it) }
				}
				currentEdition == getString(R.string.edition_hello_fresh) -> { doStandard() }
				currentEdition == getString(R.string.edition_antech) -> { doLaboratory() }
				else -> showToast(getString(R.string.edition_not_found))
			}
		}
		requireView().findViewById<Button>(R.id.galleryCancelBtn).setOnClickListener { findNavController().popBackStack() }
		// A long press starts selection mode only when nothing is selected yet, and never on the
		// trailing camera tile or the empty signature slot; returning true consumes the press.
		requireView().findViewById<GridView>(R.id.galleryGrid).setOnItemLongClickListener { _, _, position, _ ->
			if (filterGridView()?.isEmpty() == true && position != newGridView()!!.lastIndex
					&& newGridView()!![position] != GallerySelector(isSignature = true)) {
				itemUpdate(position)
				menuDelete.isVisible = true
			}
			true
		}
		// With a selection active, a tap toggles the item; otherwise it opens what the item stands
		// for. Example: for the grid [photo, photo, signature slot, device tile, blank], a tap on
		// index 4 opens the photo screen and on index 2 the signature screen.
		requireView().findViewById<GridView>(R.id.galleryGrid).setOnItemClickListener { _, _, position, _ ->
			newGridView()?.let { items ->
				filterGridView()?.let {
					if (it.isNotEmpty()) { if (position != items.lastIndex && items[position] != GallerySelector(isSignature = true)) { itemUpdate(position) } }
					else {
						if (position != items.lastIndex) {
							// Set before navigating, so the next screen can read the tapped item.
							galleryView.currentImageIndex.value = items[position]
							if (items[position].isSignature) { findNavController().navigate(GalleryFragmentDirections.actionGalleryFragmentToSignatureFragment(currentId ?: 0, args.isBlindCount)) }
							else if (items[position].isSelectFromDevice) getImageFromGallery()
							else { findNavController().navigate(R.id.action_galleryFragment_to_imageFragment) }
						} else { findNavController().navigate(GalleryFragmentDirections.actionGalleryFragmentToPhotoFragment(args.isBlindCount, attachmentRequired = args.attachmentRequired)) }
					}
				}
			}
		}
		requireView().findViewById<View>(R.id.orderIncidentBtn).setOnClickListener { context?.let { checkIncident(it, R.id.galleryFragment) } }
	}

	private fun getImageFromGallery() {
		// The pick intent asks for any image type from external media; its result arrives in
		// onActivityResult under attachFromGalleryRequestCode.
		checkStoragePermission { if (it) startActivityForResult(Intent(Intent.ACTION_PICK).apply { setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*") }, attachFromGalleryRequestCode)
		else showToast("App not permitted to access external storage") }
	}

	private fun checkStoragePermission(callback: (valid: Boolean) -> Unit) {
		// A non-empty result from Permissions.check leads to a runtime request under code 998, and
		// the callback waits for onRequestPermissionsResult; otherwise the callback runs at once
		// with true.
		if (Permissions.check(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)).isNotEmpty()) {
			permissionCallback = callback
			requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
					998
			)
		} else {
			callback(true)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == 998) {
			// An empty result array or a first value other than PERMISSION_GRANTED (0) counts as
			// denied; retry asks again with the same code, and back reports false.
			if (grantResults.firstOrNull() == null || grantResults.first() != 0) {
				Dialogs.showConfirmation(requireContext(), getString(R.string.SA_dialog_title), getString(R.string.require_storage_permission), false, getString(R.string.retry), getString(R.string.back), null, true) { _: DialogInterface?, which: Int ->
					when (which) {
						DialogInterface.BUTTON_POSITIVE -> requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 998)
						DialogInterface.BUTTON_NEGATIVE -> permissionCallback?.invoke(false)
					}
				}
			} else {
				permissionCallback?.invoke(true)
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == attachFromGalleryRequestCode) {
			val uri = data?.data
			if (uri != null) {
				try {
					// Two streams are opened on the same URI because ExifInterface reads through
					// its stream, leaving it unusable for decoding the bitmap.
					val imageStream = requireActivity().contentResolver.openInputStream(uri)
					val orientationStream = requireActivity().contentResolver.openInputStream(uri)
					// The let only scopes the work; its result is the new GallerySelector, or null
					// when StringUtils.imagePath gives no directory.
					ExifInterface.BITS_PER_SAMPLE_RGB.let {
						val exifInterface = ExifInterface(orientationStream!!)
						val orientation= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL )
						Log.d("BaseFragment", "old" + (exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION) ?: "No orientation"))
						// A stream that does not decode as an image shows the toast and returns
						// from onActivityResult entirely.
						var imageBmp = BitmapFactory.decodeStream(imageStream) ?: return showToast(getString(R.string.file_not_image))
						// Only the three rotation tags are handled; flipped or transposed
						// orientations leave the bitmap as decoded. Example: ORIENTATION_ROTATE_90
						// turns the pixels by 90 degrees, so the saved image is upright without
						// needing the tag.
						when (orientation) {
							ExifInterface.ORIENTATION_ROTATE_180-> {
								imageBmp = imageBmp.rotate(180f)
							}
							ExifInterface.ORIENTATION_ROTATE_90-> {
								imageBmp = imageBmp.rotate(90f)
							}
							ExifInterface.ORIENTATION_ROTATE_270-> {
								imageBmp = imageBmp.rotate(270f)
							}
							}

						val bos = ByteArrayOutputStream()
						// Bitmap.compress writes no EXIF data, which is why the rotation has to be
						// applied to the pixels before encoding.
						imageBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos)
						val fileArray = bos.toByteArray()
						// The bytes are already copied out, so the bitmap memory can be released
						// before the file write.
						imageBmp.recycle()

						StringUtils.imagePath(context)?.let { path ->
							File(path).let { file ->
								if (!file.exists()) {
									file.mkdirs()
								}
								val timeStamp = System.currentTimeMillis()
								val date = DateUtils.getDateStamp(timeStamp, getString(R.string.default_date_pattern), getString(R.string.default_timezone))
								// The name is built from the user id and the millisecond
								// timestamp; an existing file with that path is deleted and
								// recreated below.
								val fileName = String.format(getString(R.string.str_underscore_str_jpg), RouteFragment.profile?.user?.id, timeStamp.toString())
								val filePathName = String.format(getString(R.string.str_slash_str), path, fileName)
								File(filePathName).let { imageFile ->
									if (imageFile.exists()) {
										imageFile.delete()
									}
									imageFile.createNewFile()
									FileOutputStream(filePathName).run {
										write(fileArray)
										flush()
										close()
										// run returns this selector, which becomes the result
										// appended to the shared list.
										GallerySelector(
												pathName = filePathName,
												dateTime = date
										)
									}
								}
							}
						}
					}?.let { imageItem ->
						(galleryView.currentImage.value ?: arrayListOf()).let {
							it.add(imageItem)
							// The list is reassigned, not just mutated, so observers of
							// currentImage are notified.
							galleryView.currentImage.value = it
							getImages()
						}
					}
				} catch (e: FileNotFoundException) {
					showToast(getString(R.string.cannot_open_file))
				}
			} else writeLog("LoginActivity", "Cancelled attachment image picker")
		}
	}

	private fun doIncident(context: Context) {
		// Nothing is submitted while no incident details were collected on the incident screen.
		if (orderIncident.isEmpty()) {
			showToast(context.getString(R.string.order_incident_details_not_found))
		} else {
			Dialogs.showConfirmation(
				context,
				context.getString(R.string.info),
				context.getString(R.string.submit_incident_report),
				false,
				context.getString(R.string.submit),
				context.getString(R.string.cancel),
				null,
				true
			) { _, which ->
				when {
					which == DialogInterface.BUTTON_POSITIVE -> {
						this@GalleryFragment.context?.let { incidentProcess(it) }
					}
				}
			}
		}
	}

	private fun incidentProcess(context: Context) {
		(galleryView.currentImage.value ?: ArrayList()).also { images ->
			Loader.showLoading(
				context, context.getString(
					when (images.isEmpty()) {
						true -> R.string.sending_order_incident
						else -> R.string.sending_order_incident_and_attachment
					}))
			// Attachments are stored locally first; their file names are then set on every
			// incident before all incidents are enqueued in one call.
			AddMultipleOrderStatusAttachment.local(context, images) { fileNames ->
				orderIncident.forEach { it.attachments = fileNames }
				this@GalleryFragment.context?.let {
					CreateDriverOrderIncident.enqueue(it, orderIncident) {
						Loader.hideLoading()
						// The shared incident state is cleared and navigation done only while this
						// screen is still the current destination.
						if (isActive(R.id.galleryFragment)) {
							OrderIncidentFragment.orderIncident.clear()
							OrderIncidentFragment.incidentTypes.clear()
							destination?.orders?.forEach { it.incidentSent = true }
							showToast(context.getString(R.string.sending_order_incident))
							// inclusive true pops the incident screen as well, returning to the
							// screen before it.
							findNavController().popBackStack(R.id.orderIncidentFragment, true)
						}
					}
				}
			}
		}
	}

	private fun standardDeliveryProcess() {
		// A missing delivery note stops the flow before any loader is shown.
		val referenceNumber = transactionView.currentNote.value ?: return showToast(getString(R.string.delivery_note_not_found))
		// When the profile has no order status types, the method does nothing and shows no toast.
		profile?.orderStatusType?.items?.let { orderStatusTypes ->
			destination?.orders?.map { it.id }.let { orderIds ->
				if (!orderIds.isNullOrEmpty()) {
					context?.let { context ->
						Loader.showLoading(context, getString(R.string.sending_delivery_details_and_attachment))
						// A null request from setStatusForOrders ends in the failure toast instead
						// of caching.
						setStatusForOrders(orderIds, orderStatusTypes, OrderStatusType.DELIVERED.data.code, referenceNumber)?.let { data ->
							standardDeliveryCaching(context, data) { standardDeliveryProcessSuccess() }
						} ?: standardDeliveryProcessFailed()
					}
				} else showToast(getString(R.string.order_not_found))
			}
		}
	}

	internal fun standardDeliveryProcessSuccess() = activity?.let {
		Loader.hideLoading()
		if (isActive(R.id.galleryFragment)) {
			val currentStops = RouteFragment.route?.destinations ?: emptyList()
			val currentData = destination
			// only for final stop
			if (currentStops.none { it != currentData }) {
                // The database and preference updates run on an IO coroutine not bound to the
                // fragment, and the navigation below does not wait for them.
                CoroutineScope(Dispatchers.IO).launch {
                    DriveDb.getInstance(requireContext()).driveDao().setDeliveryCompleted()
                    getStopsPref.deliveryCompleted = true
                }
			}
			// inclusive false keeps the route screen on the stack.
			findNavController().popBackStack(R.id.routeFragment, false)
		}
	}

	private fun standardDeliveryProcessFailed() = activity?.let {
		Loader.hideLoading()
		showToast(getString(R.string.create_cache_delivery_failed))
	}

	/**
	 * callback runs only after the status change is enqueued, and only while the fragment still
	 * has a context.
	 */
	private fun standardDeliveryCaching(context: Context, status: SetStatusForOrdersReq, callback: () -> Unit) {
		writeLog("BaseFragment", galleryView.currentImage.value?.size.toString())
		(galleryView.currentImage.value ?: ArrayList()).also { images ->
			AddMultipleOrderStatusAttachment.local(context, images, status.items.map { it.orderId }) { fileNames ->
				this@GalleryFragment.context?.let {
					SetStatusForOrders.enqueueStandardDelivery(it, status, fileNames) {
						callback()
					}
				}
			}
		}
	}

	/**
	 * Signature items live in the same list, so a signature alone counts as an attachment.
	 */
	private fun hasAttachment(): Boolean {
		val images = galleryView.currentImage.value
		return !(images.isNullOrEmpty())
	}

	private fun doStandard() {
		// Without any attachment the confirmation never appears.
		if (hasAttachment()) {
			context?.let {
				Dialogs.showConfirmation(
					it,
					getString(R.string.info),
					getString(R.string.submit_delivery),
					false,
					getString(R.string.submit),
					getString(R.string.cancel),
					null,
					true
				) { _, which ->
					when {
						which == DialogInterface.BUTTON_POSITIVE -> {
							standardDeliveryProcess()
						}
					}
				}
			}
		} else showToast(getString(R.string.add_attachment_to_proceed))
	}

	private fun doLaboratory() {
		// Nothing happens unless this screen is still the current destination.
		if (isActive(R.id.galleryFragment)) {
			if (args.fromPickup) context?.let {
				(CompanyPreferences.getInstance(it).companyName ?: "Acme Lab").let { companyName ->
					if (args.attachmentRequired) {
						if (hasAttachment()) findNavController().navigate(
							R.id.action_galleryFragment_to_lpNotesFragment, bundleOf("tenant" to companyName)
						) else showToast(getString(R.string.take_photo_to_proceed))
					} else findNavController().navigate(
						R.id.action_galleryFragment_to_lpNotesFragment, bundleOf("tenant" to companyName)
					)
				}
			} else {
				// Deliveries not from a pickup go to the summary screen, gated the same way on
				// attachmentRequired.
				if (args.attachmentRequired) {
					if (hasAttachment()) findNavController().navigate(R.id.action_galleryFragment_to_ldSummaryFragment)
					else {
						showToast(getString(R.string.add_attachment_to_proceed))
					}
				} else findNavController().navigate(R.id.action_galleryFragment_to_ldSummaryFragment)
			}
		}
	}

	/**
	 * Selected items in adapter order; an empty list means selection mode is off, and null means
	 * there is no adapter yet.
	 */
	private fun filterGridView() = newGridView()?.filter { it.oneItemSelected }

	private fun newGridView(): ArrayList<GallerySelector>? {
		gridViewAdapter?.let { adapter ->
			val items = ArrayList<GallerySelector>()
			val pos = adapter.count
			// Iterates 0..count but skips i == count, so it copies exactly count items; for count
			// 3 it adds items 0, 1 and 2.
			for (i in 0..pos) {
				if (i != adapter.count) items.add(adapter.getItem(i)!!)
			}
			return items
		}
		return null
	}

	private fun itemUpdate(position: Int) {
		gridViewAdapter?.let { adapter ->
			adapter.getItem(position)?.let { newItem ->
				adapter.apply {
					// The item at position is swapped for a copy with oneItemSelected flipped, so
					// the selection state lives in the adapter's copies.
					insert(newItem.update(oneItemSelected = !newItem.oneItemSelected), position)
					remove(newItem)
					// Clearing the last selected item turns selection mode off and hides the
					// delete action.
					if (filterGridView()?.isEmpty() == true) menuDelete.isVisible = false
				}
			}
		}
	}

	/**
	 * Grid order is fixed: non-signature images, then the signature item or an empty slot when
	 * args.hasSignature, then the device tile when args.hasSelectFromDevice, then a blank item at
	 * the last index, which the click handler treats as the camera tile. Example: two photos, no
	 * signature yet and both flags set give [p1, p2, slot, device, blank].
	 */
	private fun getImages() {
		activity?.let { activity ->
			ArrayList<GallerySelector>().also { list ->
				galleryView.currentImage.value?.let { current ->
					if (current.isNotEmpty()) {
						current.filterNot { it.isSignature }.let { data -> list.addAll(data) }
					}
				}
				if (args.hasSignature) {
					galleryView.currentImage.value?.find { it.isSignature }?.let { list.add(it) }
							?: list.add(GallerySelector(isSignature = true))
				}
				if (args.hasSelectFromDevice) { list.add(GallerySelector(isSelectFromDevice = true)) }
				list.add(GallerySelector())
				// A new adapter replaces the old one on each call, dropping any selection held in
				// it.
				gridViewAdapter = GridGalleryAdapter(activity.applicationContext, R.layout.list_item_image, R.id.itemImagePath, list)
				requireView().findViewById<GridView>(R.id.galleryGrid).apply {
					adapter = gridViewAdapter
				}
			}
		}
	}

	fun Bitmap.rotate(angle: Float): Bitmap {

		val matrix = Matrix()
		matrix.postRotate(angle)
		// filter true smooths the rotated pixels; for 90 and 270 degrees the result has width and
		// height swapped.
		return Bitmap.createBitmap(this, 0, 0,width, height, matrix, true)
	}

	private fun proofOfDeliveryProgressHide(hide: Boolean) = activity?.let {
		// Passes the progress bar, delete action, both buttons and the grid to progressHide; it
		// reads menuDelete, so the menu must already be prepared.
		progressHide(hide, requireView().findViewById(R.id.galleryProgress), menuDelete, requireView().findViewById<Button>(R.id.galleryCancelBtn), requireView().findViewById<Button>(R.id.galleryNextBtn), requireView().findViewById<GridView>(R.id.galleryGrid))
	}

	/**
	 * Runs from onStart, so currentEdition and currentId are set before the next button can be
	 * pressed.
	 */
	private fun setupTheme(context: Context) {
		requireView().run {
			findViewById<Button>(R.id.galleryNextBtn).also { button ->
				val progressBar = findViewById<ProgressBar>(R.id.galleryProgress)
				ViewUtils.company(context, button, progressBar)
			}
		}
		profile?.edition?.let { edition ->
			currentEdition = edition
			currentId = profile.user.id

			val podSizeLimitSetting = AppSettings.POD_SIZE_LIMIT.value
			// Each setting value is Base64 decoded and parsed as JSON into a boxed Int; a missing
			// setting, failed decode or parse error keeps the current value. Example: a value
			// decoding to 250 sets minKilobyteSize to 250.
			profile.appSettings?.items?.find { it.attribute == podSizeLimitSetting }?.value.let { base64String ->
				val decodedJson = StringUtils.base64DecodeString(base64String)
				decodedJson?.let { json ->
					try { Gson().fromJson(json, Int::class.javaObjectType) } catch (e: Exception) { null }
				}?.let { minKilobyteSize = it }
			}

			val widthPixelSetting = AppSettings.POD_WIDTH_PIXEL.value
			profile.appSettings?.items?.find { it.attribute == widthPixelSetting }?.value.let {base64String ->
				val decodedJson = StringUtils.base64DecodeString(base64String)
				decodedJson?.let { json ->
					try { Gson().fromJson(json, Int::class.javaObjectType) } catch (e: Exception) { null }
				}?.let { minPixelWidth = it }
			}

			// The matching edition shows the delivery note from transactionView, or a not-found
			// text when there is none.
			if (currentEdition == context.getString(R.string.edition_hello_fresh)) {
				RouteFragment.showIncident
				requireView().run {
					findViewById<View>(R.id.galleryInfoLbl).visibility = View.VISIBLE
					findViewById<TextView>(R.id.infoTitleTxt).text = context.getString(R.string.delivery_note_small)
					findViewById<TextView>(R.id.infoSubtitleTxt).text = transactionView.currentNote.value ?: context.getString(R.string.not_found)
				}
			} else {
					// For an incident report the label shows the first incident's type name and
					// content, and next reads submit; the label stays hidden when that type is not
					// in incidentTypes.
					if (args.action == GalleryActions.ORDER_INCIDENT.value) {
						orderIncident.firstOrNull()?.let { incidentDetails ->
							OrderIncidentFragment.incidentTypes.find { it.id == incidentDetails.incidentTypeId }?.incidentType?.let { incidentType ->
								requireView().run {
									findViewById<View>(R.id.galleryInfoLbl).visibility = View.VISIBLE
									findViewById<TextView>(R.id.infoTitleTxt).text = incidentType
									findViewById<TextView>(R.id.infoSubtitleTxt).text = incidentDetails.content
									findViewById<Button>(R.id.galleryNextBtn).text = context.getString(R.string.submit)
								}
							}
						}
					}
					else {
						if (RouteFragment.showIncident) {
							// The incident entry is offered only while some order of the
							// destination has no incident sent.
							if (destination?.orders?.any { !it.incidentSent } == true) requireView().findViewById<View>(R.id.galleryIncidentView)?.visibility = View.VISIBLE
							else requireView().findViewById<View>(R.id.galleryIncidentView)?.visibility = View.GONE
						}
					}
				}
		}
	}

	/**
	 * Navigation arguments read through the navArgs delegate; action, the has* flags, fromPickup
	 * and attachmentRequired steer every flow above.
	 */
	private val args: GalleryFragmentArgs by navArgs()
}
