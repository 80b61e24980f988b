/*
 * Runs the driver login screen: the driver picks a company, picks a server environment and signs
 * in, and a successful sign-in starts a chain of requests that ends in MainActivity. A company can
 * be picked from a gallery QR image, a scanner fragment or a typed code, and each of these goes
 * through validateCompanyCode. Company, server and login state live in companyPref, serverPref and
 * loginPref from BaseActivity and are read across the whole flow. After sign-in, saveUser stores
 * the profile and then requests client warnings. getRoute and getRequirements are not called
 * inside the class, so they serve as entry points for code holding the activity, such as the
 * callback objects built at the bottom. disableActions locks the form while each request runs.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.delivery_note.GetDeliveryNotes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetMobileClientWarnings
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.firebase.SetFirebaseToken
import com.lantetor.sprinthub.driverapp.models.api.endpoints.incident_types.GetAllIncidentTypes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetPickupItemType
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.Authenticate
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.AuthenticateDriver
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.CompanyAttributes
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.local.GetPickupItemTypeRes
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.request.AuthenticateDriverReq
import com.lantetor.sprinthub.driverapp.models.request.CacheRequestReq
import com.lantetor.sprinthub.driverapp.models.request.SetFirebaseTokenReq
import com.lantetor.sprinthub.driverapp.models.response.AuthenticateDriverRes
import com.lantetor.sprinthub.driverapp.models.response.DriverAuth
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.screens.base.BaseActivity
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.CryptUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.FirebasePreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import com.lantetor.sprinthub.driverapp.screens.login.CompanyFragment
import com.lantetor.sprinthub.driverapp.screens.login.PrivacyPolicyFragment
import com.lantetor.sprinthub.driverapp.screens.login.ScannerFragment

class LoginActivity : BaseActivity() {
	/**
	 * Request code for the gallery picker started in displayQRMethod; onActivityResult acts only
	 * on this code.
	 */
	private val PICK_QR_CODE_REQUEST_CODE 					= 111
	/**
	 * Concern text typed by the user; enterAppConcern resets it for each dialog and sendLogs puts
	 * it into the email body.
	 */
	private var appConcernMessage									= ""

	companion object {
		const val TAG		= "LoginActivity"

		/**
		 * A null activity makes this a no-op. A non-null code is stored as the "code" extra, which
		 * onStart validates once and then removes.
		 */
		fun start( activity: Activity? , code: String? = null ) {
			if ( activity != null ) {
				val intent = Intent( activity, LoginActivity::class.java )

				if ( code != null ) {
					Log.d( TAG , code )
					intent.putExtra( "code" , code )
				}

				activity.startActivity( intent )
			}
		}
	}

	/**
	 * Immersive flags are applied again each time the window regains focus, for example after a
	 * dialog closes.
	 */
	override fun onWindowFocusChanged( hasFocus: Boolean ) {
		super.onWindowFocusChanged( hasFocus )

		if ( hasFocus ) {
			hideSystemUI()
		}
	}

	private fun hideSystemUI() {
		window.decorView.apply {
			systemUiVisibility =
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
				View.SYSTEM_UI_FLAG_FULLSCREEN or
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		}
	}

	/**
	 * Hidden gestures are wired here: a long press on the company view opens the QR chooser, a
	 * long press on the logo shows the server selection view, and a long press on the version
	 * label starts log sending.
	 */
	override fun onCreate( savedInstanceState: Bundle? ) {
		super.onCreate( savedInstanceState )
		setContentView( R.layout.activity_login )

		findViewById<RelativeLayout>( R.id.companyView ).setOnClickListener {
			CompanyFragment.newInstance().show( supportFragmentManager.beginTransaction() , "CompanyFragment" )
		}

		findViewById<RelativeLayout>( R.id.companyView ).setOnLongClickListener {
			displayQRMethod()
			true
		}

		findViewById<TextView>( R.id.privacyPolicyText ).setOnClickListener {
			PrivacyPolicyFragment.newInstance().show( supportFragmentManager.beginTransaction() , "PrivacyPolicyFragment" )
		}

		// The Enter key and the button both call loginDriver; only the button hides the soft
		// keyboard first.
		findViewById<EditText>( R.id.password ).enterHitListener {
			loginDriver()
		}

		findViewById<Button>( R.id.logInBtn ).setOnClickListener {
			( this.getSystemService( Context.INPUT_METHOD_SERVICE ) as InputMethodManager ).hideSoftInputFromWindow( it.windowToken , 0 )
			loginDriver()
		}

		findViewById<ImageView>( R.id.logoImage ).setOnLongClickListener() {
			showAccess()
			true
		}

		findViewById<TextView>( R.id.showPassword ).setOnClickListener() {
			showPasswordSwitch()
		}

		// Each server button passes its environment's type string to showDialog, which asks for
		// confirmation before switching.
		findViewById<TextView>( R.id.developmentBtn ).setOnClickListener() {
			showDialog( ServerType.DEVELOPMENT.data.type )
		}

		findViewById<TextView>( R.id.sandboxBtn ).setOnClickListener() {
			showDialog( ServerType.SANDBOX.data.type )
		}

		findViewById<TextView>( R.id.productionBtn ).setOnClickListener() {
			showDialog( ServerType.PRODUCTION.data.type )
		}

		findViewById<TextView>( R.id.ssVersion ).setOnLongClickListener {
			enterAppConcern()
			true
		}
	}

	/**
	 * The message is cleared first so the dialog opens empty. A whitespace-only entry counts as
	 * empty and shows the warning instead of sending logs.
	 */
	private fun enterAppConcern() {
		appConcernMessage = ""

		Dialogs.inputConfirmation( context = this
			, title = getString( R.string.sprinthub_logs )
			, hint = getString( R.string.logs_concern )
			, value = appConcernMessage
			, positiveButton = getString( R.string.save )
			, negativeButton = getString( R.string.cancel )
			, inputListener = {
				appConcernMessage = it

				if ( appConcernMessage.trim().isNotEmpty() ) {
					sendLogs()
				} else {
					showEmptyMessageWarning()
				}
			}
		)
	}

	private fun showEmptyMessageWarning() {
		Dialogs.showConfirmation( this
			, getString( R.string.warning )
			, getString( R.string.please_enter_concern_message )
			, positiveButton = getString( R.string.ok )
			, listener = EmptyMessageWarningListener
		)
	}

	/**
	 * Gathers recent .txt logs from the log directory, zips them into one archive in that same
	 * directory, and shares the archive as a content URI through an email intent. Each missing
	 * piece (directory path, file listing, matching files, zip file, URI) ends in its own toast.
	 */
	private fun sendLogs() {
		var directory: File?

		val logPath = StringUtils.logPath( this )
		if ( logPath != null ) {
			directory = File( logPath )

			val dateString = DateUtils.getDate( getString( R.string.default_date_pattern ) )
			// The current date is formatted with the default pattern and parsed back, so its
			// precision is limited to that pattern. If parsing fails the value is 0, and then 0
			// minus any positive lastModified is negative, so every .txt file passes the age
			// filter.
			var dateTime: Long? = DateUtils.changeToMilliseconds( dateString , getString( R.string.default_date_pattern ) )
			if ( dateTime == null ) dateTime = 0

			val files = directory.listFiles()

			if ( files != null ) {
				val logFiles = files.filter {
					// A file is kept when its age against dateTime is under 24 hours. For example,
					// a file modified 30 hours earlier gives 30h, which is not below 24h, so it is
					// dropped; a file modified 2 hours earlier is kept.
					return@filter it.extension == "txt" && ( dateTime!! - it.lastModified() ) < TimeUnit.HOURS.toMillis( 24 )
				}

				if ( logFiles.isEmpty() ) {
					showToast( getString( R.string.logs_not_found ) )
				} else {
					// The zip path is the log path and the zip name joined by the format string.
					// FileOutputStream overwrites any archive left from an earlier run.
					val zipFilePath = String.format( getString( R.string.str_slash_str ) , logPath , getString( R.string.str_logs_zip ) )

					val fileWriter = FileOutputStream( zipFilePath )
					val zipOut = ZipOutputStream( fileWriter )

					Log.i( TAG , "Log files count = ${logFiles.size}" )

					// Each file is copied in 1024-byte chunks under an entry named after the file.
					// read returns -1 at end of stream, which ends the loop.
					logFiles.forEach { file ->
						val fis = FileInputStream( file )
						val zipEntry = ZipEntry( file.name )
						zipOut.putNextEntry( zipEntry )
						val bytes = ByteArray( 1024 )
						var length = fis.read( bytes )
						while ( length >= 0 ) {
							zipOut.write( bytes , 0 , length )
							length = fis.read( bytes )
						}
						fis.close()
					}

					// The zip stream must be closed before the file is shared, so the archive's
					// central directory is written.
					zipOut.close()
					fileWriter.close()
					val zipFile = File( zipFilePath )

					try {
						if ( zipFile.exists() ) {
							// Replaces the VM policy with one built without any detections or
							// penalties.
							StrictMode.setVmPolicy( StrictMode.VmPolicy.Builder().build() )

							val uri = Uri.fromFile( zipFile )
							// The authority is the package name plus ".provider" and has to match
							// the authority the app's FileProvider is declared with.
							val uriFile = FileProvider.getUriForFile( this , applicationContext.packageName + ".provider" , zipFile )

							if ( uriFile != null ) {
								// trimMargin removes everything up to and including the leading
								// "|" on each line, which leaves the body flush left.
								val message = """
										|Please see the attached logs.txt file for more information. 
										|
										|Device Information 
										|Current User: ${getString( R.string.unnamed )} 
										|App Concern: ${appConcernMessage} 
										|
										|App Version: ${MobileUtils.getDeviceAppVersionLabel()}
										|OS Version: ${MobileUtils.getDeviceOsVersion( this )}
										|Device Model: ${ MobileUtils.getDeviceModel( this ) }
										""".trimMargin()

								val intent = Intent()
								intent.action = Intent.ACTION_SEND
								intent.type = "text/plain"
								// These grant flags let the receiving app open the content URI
								// passed in EXTRA_STREAM.
								intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION )
								intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
								intent.putExtra( Intent.EXTRA_EMAIL, arrayOf( "support@company.example" ) )
								intent.putExtra( Intent.EXTRA_SUBJECT, "SprintDrive Logs" )
								intent.putExtra( Intent.EXTRA_TEXT, message )
								intent.putExtra( Intent.EXTRA_STREAM, uriFile )

								// Above Q the intent is started for result with 3213.
								// onActivityResult does not match that code, so the result is not
								// acted on. Older versions go through a chooser.
								if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
									Log.d( TAG, "Android R" )
									startActivityForResult( intent, 3213 )
								} else {
									Log.d( TAG, "Not Android R" )
									startActivity( Intent.createChooser( intent, "Send mail..." ) )
								}

								// Logs are cleaned as soon as the intent is handed off, without
								// waiting for the mail app to finish.
								Logger.getInstance( this ).cleanLogs()
							} else {
								showToast( getString( R.string.unable_to_get_log_file ) )
							}
						} else {
							showToast( getString( R.string.log_file_not_found ) )
						}
					} catch ( e: IOException ) {
						e.printStackTrace()
					}
				}
			} else {
				showToast( getString( R.string.logs_not_found ) )
			}
		} else {
			showToast( getString( R.string.logs_directory_not_found ) )
		}
	}

	/**
	 * Rewrites the request file with one JSON object per line, putting a comma after every line
	 * except the last, then shares it through a file URI. Three items give "{…}," "{…}," "{…}",
	 * and an empty list leaves an empty file.
	 */
	private fun writeCacheRequestToTextFile( cacheRequests: List<CacheRequestReq> ) {
		var file: File?
		var uri: Uri?

		val filePath = StringUtils.requestPath( this )
		if ( filePath != null ) {
			file = File( filePath )

			// Deleting the file and then creating it makes sure append mode below starts from an
			// empty file.
			if ( file.exists() ) file.delete()
			if ( file.createNewFile() ) {
				try {
					val writer = BufferedWriter( FileWriter( file, true ) )

					for ( ( i , item ) in cacheRequests.withIndex() ) {
						writer.append( Gson().toJson( item ) )

						if ( i != cacheRequests.lastIndex ) {
							writer.append( "," )
						}

						writer.newLine()
					}

					writer.close()
				} catch ( e: java.lang.Exception ) {
					e.printStackTrace()
				}
			}

			uri = Uri.fromFile( file )

			if ( uri != null ) {
				val intent = Intent()
				intent.action = Intent.ACTION_SEND
				intent.data = Uri.parse( "mailto:" )
				intent.type = "text/plain"
				intent.putExtra( Intent.EXTRA_EMAIL, arrayOf( "support@company.example" ) )
				intent.putExtra( Intent.EXTRA_SUBJECT, "SprintDrive Cache Requests" )
				intent.putExtra( Intent.EXTRA_TEXT, "Text file for cache requests" )
				intent.putExtra( Intent.EXTRA_STREAM, uri )
				startActivity( Intent.createChooser( intent, "Send mail..." ) )
			}
		} else {
			showToast( getString( R.string.request_file_not_found ) )
		}
	}

	/**
	 * The button index selects the method: 0 opens the gallery picker, 1 adds the scanner fragment
	 * over loginContainer, and 2 asks for a typed code. Index 3 (cancel) matches no branch, so
	 * nothing happens.
	 */
	private fun displayQRMethod() {
		Dialogs.showConfirmationCustom( this
			, getString( R.string.choose_company_selection )
			, getString( R.string.select_method_to_retrieve_qr )
			, buttons = arrayOf( getString( R.string.import_from_gallery ) , getString( R.string.scan_image_qr ) , getString( R.string.enter_company_code ) , getString( R.string.cancel ) )
			, listener = DialogInterface.OnClickListener { _ , i ->
				when ( i ) {
					0 -> {
						@Suppress( "DEPRECATION" )
						val i = Intent( Intent.ACTION_PICK ).apply {
							setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , "image/*" )
						}

						startActivityForResult( i , PICK_QR_CODE_REQUEST_CODE )
					}

					1 -> {
						supportFragmentManager.beginTransaction().add( R.id.loginContainer , ScannerFragment.newInstance() , "ScannerFragment" ).commit()
					}

					2 -> {
						enterCompanyCode()
					}
				}
			}
		)
	}

	/**
	 * The typed text reaches validateCompanyCode as entered, without being trimmed or checked for
	 * emptiness.
	 */
	private fun enterCompanyCode() {
		Dialogs.inputConfirmation( context = this
			, title = getString( R.string.LA_txt_company_label )
			, hint = getString( R.string.please_enter_company_code )
			, positiveButton = getString( R.string.ok )
			, negativeButton = getString( R.string.cancel )
			, inputListener = {
				validateCompanyCode(it)
			}
		)
	}

	/**
	 * Shows the loader and authenticates with the app's fixed credentials from resources, not the
	 * driver's. The result and the code are handed to CompanyCodeCallback. On the path that
	 * completes, setCompany is the method here that hides the loader.
	 */
	fun validateCompanyCode(code: String) {
		Loader.showLoading( this , getString( R.string.LC_loader_company ) )
		val req = AuthenticateDriverReq( null , userNameOrEmailAddress = getString( R.string.mobile_un ) , password = getString( R.string.mobile_pw ) )

		Authenticate.execute( context = this
			, userAccount = req
			, callback = validateCompanyCodeCallback(this , code)
		)
	}

	/**
	 * Starts from defaults: the bundled logo as Base64 PNG, the default primary value and the
	 * current host, each Base64-encoded. Each default is then replaced by the matching mobileTheme
	 * attribute, so theme values are treated as Base64 too. Finally it writes the logo file, saves
	 * the company preferences, stores the tenant, resets the Retrofit client and reapplies the
	 * theme to the views.
	 */
	internal fun setCompany( currentCompany: GetMobileTenantThemesRes ) {
		val primary = "#ee1c25".toByteArray()
		// When serverPref or its data is null, the fixed fallback host becomes the default tenant.
		val baseUrl = ( serverPref?.data?.host ?: "https://api.company.example/" ).toByteArray()

		val bitmap = BitmapFactory.decodeResource( resources, R.drawable.sprintdrive_image_logo )
		val stream = ByteArrayOutputStream()
		bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream )

		var logo 			= Base64.encodeToString( stream.toByteArray(), Base64.DEFAULT )
		var primaryColor 	= Base64.encodeToString( primary , Base64.DEFAULT )
		// When the theme supplies no separate value, primaryDark and accent start out equal to the
		// primary default.
		var primaryDark 	= primaryColor
		var accentColor 	= primaryColor
		var tenant 			= Base64.encodeToString( baseUrl , Base64.DEFAULT )

		// find takes the first element with the attribute. A missing attribute or a null value
		// keeps the default; for example, a theme with only PRIMARY leaves primaryDark at the
		// encoded default.
		currentCompany.mobileTheme.find { element ->
			element.attribute == CompanyAttributes.LOGO.value
		}?.value?.let { value ->
			logo = value
		}

		primaryColor = currentCompany.mobileTheme.find { element ->
			element.attribute == CompanyAttributes.PRIMARY.value
		}?.value ?: primaryColor

		primaryDark = currentCompany.mobileTheme.find { element ->
			element.attribute == CompanyAttributes.PRIMARY_DARK.value
		}?.value ?: primaryDark

		currentCompany.mobileTheme.find { element ->
			element.attribute == CompanyAttributes.ACCENT.value
		}?.value?.let { value ->
			accentColor = value
		}

		currentCompany.mobileTheme.find { element ->
			element.attribute == CompanyAttributes.BASE_URL.value
		}?.value?.let { value ->
			tenant = value
		}

		val path = this.filesDir.absolutePath
		val directory = File( path )

		if ( !directory.exists() ) {
			directory.mkdirs()
		}

		// This exact string is also stored in companyPref.logoPath, so any reader of the logo must
		// use the stored path as it is.
		val imgPath = "${path}sprint_hub_logo.jpg"
		var img = File( imgPath )

		if ( img.exists() ) img.delete()
		img.createNewFile()

		try {
			// The decoded bytes are written unchanged. The default logo is PNG data even though
			// the file name ends in .jpg.
			val logoBytes = Base64.decode( logo , Base64.DEFAULT )
			val imgStream = FileOutputStream( img )
			imgStream.write( logoBytes )
			imgStream.flush()
			imgStream.close()
			companyPref.chooseCompany 	= true
			companyPref.logoPath 		= imgPath
			companyPref.companyName 	= currentCompany.name
			companyPref.companyCode 	= currentCompany.tenancyName
			// Colors are stored as decoded strings, so a theme value must be Base64 of the final
			// color text.
			companyPref.primary 		= base64DecoderString( primaryColor )
			companyPref.primaryDark 	= base64DecoderString( primaryDark )
			companyPref.accent 			= base64DecoderString( accentColor )

			// The tenant is stored only when server data exists. The object is assigned back
			// through the property so that serverPref's setter runs, and the Retrofit client is
			// reset after the tenant changes.
			serverPref?.data?.let {
				serverPref?.data = it.apply {
					this.tenant = base64DecoderString( tenant )
				}

				RetrofitClient.resetInstance( this )
			}

			ViewUtils.company( applicationContext
				, findViewById<Button>( R.id.logInBtn )
				, findViewById<TextView>( R.id.logoName )
				, findViewById<TextView>( R.id.companyName )
				, findViewById<ImageView>( R.id.logoImage )
			)

			// After theming, the company name is forced to black, replacing the hint color set by
			// resetDefaultScreen.
			findViewById<TextView>( R.id.companyName ).setTextColor( Color.BLACK )
			Loader.hideLoading()
		} catch ( e: IOException ) {
			e.printStackTrace()
			return
		}
	}

	/**
	 * Decodes a gallery image into ARGB pixels, binarizes them and lets ZXing find a code. The
	 * text is split on "code=" and the last piece is used: "join?code=ABC" gives "ABC", and text
	 * without "code=" is used whole. No returned data means the picker was cancelled.
	 */
	override fun onActivityResult( requestCode: Int , resultCode: Int , data: Intent? ) {
		super.onActivityResult( requestCode , resultCode , data )

		when( requestCode ) {
			PICK_QR_CODE_REQUEST_CODE -> {
				data?.data?.let { uri ->
					try {
						val bmp = BitmapFactory.decodeStream( contentResolver.openInputStream( uri ) )
						if ( bmp == null ) {
							showToast( getString( R.string.file_not_image ) )
						} else {
							val width = bmp.width
							val height = bmp.height

							val pixels = IntArray( width * height )

							bmp.getPixels( pixels , 0 , width , 0 , 0 , width , height )
							// The bitmap is freed as soon as its pixels are copied, since ZXing
							// needs only the int array.
							bmp.recycle()

							val rgba = RGBLuminanceSource( width , height , pixels )
							val bitmap = BinaryBitmap( HybridBinarizer( rgba ) )
							val reader = MultiFormatReader()

							try {
								val result = reader.decode( bitmap )
								val code = result.text.split( "code=" )

								validateCompanyCode( code.last() )
							} catch ( e: NotFoundException ) {
								writeLog( TAG , "Decode Exception" )
								showToast( getString( R.string.cannot_decode_qr ) )
							}
						}
					} catch ( e: FileNotFoundException ) {
						showToast( getString( R.string.cannot_open_file ) )
					}
				} ?: run {
					writeLog( TAG , "Cancelled qr code image picker" )
					showToast( getString( R.string.cancelled_qr_code ) )
				}
			}
		}
	}

	/**
	 * Null in gives null out. Otherwise the Base64 text is decoded and turned into a String with
	 * the platform default charset.
	 */
	private fun base64DecoderString( value: String? ): String? {
		return if ( value == null ) null else String( Base64.decode( value , Base64.DEFAULT ) )
	}

	/**
	 * A company counts as chosen when the displayed name is no longer the placeholder label that
	 * resetDefaultScreen sets. Both fields must be non-empty, but they are not trimmed, so a value
	 * of only spaces passes.
	 */
	private fun loginDriver() {
		if ( findViewById<TextView>( R.id.companyName ).text == getString( R.string.LA_txt_company_label ) ) {
			showToast( getString( R.string.LA_err_company ) )
			return
		}

		val usernameString 	= findViewById<EditText>( R.id.username ).text.toString()
		val passwordString 	= findViewById<EditText>( R.id.password ).text.toString()

		if ( usernameString.isEmpty() || passwordString.isEmpty() ) {
			showToast( getString( R.string.LA_err_username_password ) )
			return
		}

		checkEnvironment {
			authenticateUser( usernameString, passwordString )
		}
	}

	/**
	 * Every type other than production, including a null serverPref or null data, shows the
	 * warning. OK runs the callback, Cancel does nothing, and the neutral button opens the server
	 * selection view without logging in.
	 */
	private fun checkEnvironment( callback: () -> Unit ) {
		if ( serverPref?.data?.type != ServerType.PRODUCTION.data.type ) {
			Dialogs.showConfirmation( context = this
				, title = getString( R.string.warning )
				, message = getString( R.string.sandbox_server_warning )
				, positiveButton = getString( R.string.ok )
				, negativeButton = getString( R.string.cancel )
				, neutralButton = getString( R.string.change_server )
				, listener = DialogInterface.OnClickListener { _, which ->
					when (which) {
						DialogInterface.BUTTON_POSITIVE -> {
							callback()
						}

						DialogInterface.BUTTON_NEGATIVE -> {
							//Do nothing
						}

						DialogInterface.BUTTON_NEUTRAL -> {
							showAccess()
						}
					}
				}
			)
		} else {
			callback()
		}
	}

	/**
	 * The bottom view is padded by the system navigation bar height when that dimen exists. A
	 * "code" extra is validated once and then removed, so a later onStart does not validate it
	 * again. A tenant leads to an auto-login attempt, and the theme is applied last.
	 */
	override fun onStart() {
		super.onStart()

		val resId = applicationContext.resources.getIdentifier( "navigation_bar_height" , "dimen" , "android" )

		if ( resId > 0 ) {
			val navHeight = applicationContext.resources.getDimensionPixelSize( resId )

			findViewById<RelativeLayout>( R.id.loginBottomView ).setPadding( 0 , 0 , 0 , navHeight )
		}

		intent?.extras?.get( "code" )?.let { code ->
			writeLog( TAG , "$code" )
			validateCompanyCode(  code as String )
			intent.removeExtra( "code" )
		}

		if ( hasTenant() ) {
			loadPreferences()
		}

		setupTheme()
	}

	/**
	 * Has side effects: a missing tenant resets the screen and clears companyPref, and an existing
	 * one resets the Retrofit client before returning true.
	 */
	private fun hasTenant(): Boolean {
		var has = true

		if ( serverPref?.data?.tenant == null ) {
			resetDefaultScreen()
			has = false
		} else {
			RetrofitClient.resetInstance( this )
		}

		return has
	}

	/**
	 * When ViewUtils.company returns null, the version label falls back to the app version. A
	 * company name other than the placeholder is drawn in black.
	 */
	private fun setupTheme() {
		ViewUtils.company( applicationContext
			, findViewById<Button>( R.id.logInBtn )
			, findViewById<TextView>( R.id.logoName )
			, findViewById<TextView>( R.id.companyName )
			, findViewById<ImageView>( R.id.logoImage )
			, findViewById<TextView>( R.id.ssVersion )
		) ?: run {
			findViewById<TextView>( R.id.ssVersion ).text = MobileUtils.getDeviceAppVersionLabel()
		}

		if ( findViewById<TextView>( R.id.companyName ).text != getString( R.string.LA_txt_company_label ) ) {
			findViewById<TextView>( R.id.companyName ).setTextColor( resources.getColor( R.color.sd_black ) )
		}
	}

	/**
	 * An eye-slash label means the password is hidden: it is revealed and the label becomes an
	 * eye. Otherwise the password is masked again and the label goes back to eye-slash.
	 */
	private fun showPasswordSwitch() {
		findViewById<TextView>( R.id.showPassword ).text = if ( findViewById<TextView>( R.id.showPassword ).text == getString( R.string.fa_eye_slash ) ) {
			findViewById<EditText>( R.id.password ).transformationMethod = HideReturnsTransformationMethod.getInstance()
			getString( R.string.fa_eye )
		} else {
			findViewById<EditText>( R.id.password ).transformationMethod = PasswordTransformationMethod.getInstance()
			getString( R.string.fa_eye_slash )
		}
	}

	/**
	 * Auto-login runs only when both a username and a stored password exist. The password is
	 * decrypted by CryptUtils with the device ID.
	 */
	private fun loadPreferences() {
		val username = loginPref.username
		val encodePassword = loginPref.password

		if ( username != null && encodePassword != null ) {
			val password = CryptUtils.getEncryptDecrypt( Cipher.DECRYPT_MODE , encodePassword , MobileUtils.getDeviceId( this ) )

			writeLog( TAG , "Auto Login" )

			authenticateUser( username , password )
		}
	}

	/**
	 * Clears companyPref and restores the placeholder logo, texts, hint color and inactive button
	 * background. The placeholder company label is what loginDriver and setupTheme test against.
	 */
	private fun resetDefaultScreen( showMessage: Boolean = false ) {
		companyPref.clear()

		findViewById<ImageView>( R.id.logoImage ).setImageDrawable( resources.getDrawable( R.drawable.sprintdrive_image_logo ) )
		findViewById<TextView>( R.id.logoName ).text = getString( R.string.LA_txt_logo )
		findViewById<TextView>( R.id.companyName ).text = getString( R.string.LA_txt_company_label )
		findViewById<TextView>( R.id.companyName ).setTextColor( resources.getColor( R.color.sd_text_hint ) )

		findViewById<Button>( R.id.logInBtn ).setBackgroundDrawable( resources.getDrawable( R.drawable.bg_btn_primary_stroke_na ) )

		if ( showMessage ) {
			showToast( getString( R.string.select_company ) )
		}
	}

	/**
	 * Only the positive button is handled; it logs the click and shows an under-development toast.
	 */
	private fun showUnlockUser( usernameString: String ) {
		Dialogs.showConfirmation( context = this
			, title = getString( R.string.info )
			, message = getString( R.string.unlock_user_message )
			, positiveButton = getString( R.string.yes )
			, negativeButton = getString( R.string.no )
			, listener = DialogInterface.OnClickListener { _, which ->
				when ( which ) {
					DialogInterface.BUTTON_POSITIVE -> {
						writeLog( TAG , "Clicked unlock account" )
						showToast( getString( R.string.under_development_message ) )
					}
				}
			}
		)
	}

	/**
	 * Only the positive button is handled; it logs the click and opens the app store.
	 */
	private fun showAppUpdate() {
		Dialogs.showConfirmation( context = this
			, title = getString( R.string.warning )
			, message = getString( R.string.LA_dialog_outdated_message )
			, positiveButton = getString( R.string.ok )
			, negativeButton = getString( R.string.cancel )
			, listener = DialogInterface.OnClickListener { _, which ->
				when ( which ) {
					DialogInterface.BUTTON_POSITIVE -> {
						writeLog( TAG , "Clicked update app" )
						MobileUtils.openAppStore( this )
					}
				}
			}
		)
	}

	/**
	 * Requires a stored company code; without one the screen is reset with a toast. A successful
	 * result with a profile saves the user and sends the Firebase token. A missing profile or a
	 * failed call unlocks the form and reports the problem.
	 */
	private fun authenticateUser( usernameString: String, passwordString: String ) {
		companyPref.companyCode?.let { companyCode ->
			disableActions( getString( R.string.LA_loading_account ) )

			AuthenticateDriver.execute( context = applicationContext
				, username = usernameString
				, password = passwordString
				, company = companyCode
				, callback = { result: ApiResult<ApiResponse<AuthenticateDriverRes>> ->
					if ( result.type == ApiResultType.OK ) {
						result.data?.result?.let { response ->
							val profile = response.profile

							if ( profile != null ) {
								writeLog( TAG , "Login successful" )
								writeLog( "loginProfileLog" , profile.toString() )

								val auth = response.session.toDriverAuth( applicationContext , usernameString , passwordString )
								saveUser( auth , profile )
								setFirebaseToken()
							} else {
								disableActions()
								showToast( getString( R.string.profile_not_found_please_contact_manager ) )
							}
						}
					} else {
						disableActions()
						Log.d( TAG , result.toString() )

						// The server error text is checked for substrings taken from string
						// resources: an update message leads to the update dialog, and a
						// multiple-device message leads to the unlock dialog.
						if ( result.errorMessage?.contains( getString( R.string.login_err_update ) ) == true ) {
							showAppUpdate()
						} else if ( result.errorMessage?.contains( getString( R.string.login_err_multiple_device ) ) == true ) {
							showUnlockUser( usernameString )
						} else {
							showToast( result.errorMessage ?: getString( R.string.network_error ) )
						}
					}
				}
			)
		} ?: run {
			resetDefaultScreen( true )
		}
	}

	/**
	 * Sends the token only when one is stored. It is called right after saveUser, so it does not
	 * wait for that chain.
	 */
	private fun setFirebaseToken() {
		FirebasePreferences.getInstance( this ).token?.let { token ->
			writeLog( TAG , "Firebase token found" )

			SetFirebaseToken.execute( this , SetFirebaseTokenReq( token ) , setFirebaseTokenCallback() )
		}
	}

	/**
	 * Reads the location update interval setting. The setting is Base64, the decoded text is
	 * parsed as a JSON integer of seconds, and bad data yields null, which leaves the interval
	 * unchanged. For example, a decoded "30" gives 30000 ms, which is assigned only if it differs
	 * from the current value. The profile is then stored, and client warnings are requested
	 * afterwards.
	 */
	private fun saveUser( data: DriverAuth , result: ProfileEnt ) {
		val appSettingValue = result.appSettings?.items?.find {
			it.attribute == AppSettings.LOCATION_SERVICE_UPDATE_INTERVAL.value
		}?.value

		val updateInterval: Long? = StringUtils.base64DecodeString( appSettingValue )?.let {
			try {
				Gson().fromJson( it , Int::class.javaObjectType )
			} catch ( e: Exception ) {
				null
			}
		}?.toLong()

		updateInterval?.let {
			val millisecond = TimeUnit.SECONDS.toMillis( it )

			if ( millisecond != LocationUpdatesService.updateIntervalMilliseconds ) {
				LocationUpdatesService.updateIntervalMilliseconds = millisecond

				writeLog( TAG , "update location service millisecond interval to $millisecond" )
			}
		}

		GetProfile.setLocal( applicationContext , result , data ) { this.getMobileClientWarnings( result ) }
	}

	private fun getMobileClientWarnings( profile: ProfileEnt ): Unit {
		GetMobileClientWarnings.execute( applicationContext , getMobileClientWarningsCallback( this , profile ) )
	}

	/**
	 * Locks the form with a route message and fetches stops; RouteCallback gets the edition.
	 */
	internal fun getRoute( edition: String ): Unit {
		disableActions( getString( R.string.LA_loading_route ) )

		GetStops.execute( applicationContext , getRouteCallback( this , edition ) )
	}

	/**
	 * The edition is compared with two edition strings from resources: the first leads to
	 * laboratory requirements and the second to standard ones. Any other edition unlocks the form
	 * and goes straight to MainActivity.
	 */
	internal fun getRequirements( edition: String ) {
		when ( edition ) {
			getString( R.string.edition_antech ) -> {
				return getLaboratoryRequirements()
			}
			getString( R.string.edition_hello_fresh ) -> {
				return getStandardRequirements()
			}
			else -> {
				disableActions()
				goToMainActivity()
				return
			}
		}
	}

	/**
	 * The final step of both requirement chains fetches incident types.
	 */
	private fun getGenericRequirements() {
		disableActions( getString( R.string.getting_incident_types ) )
		GetAllIncidentTypes.execute( this , getGenericRequirementsCallback( this ) )
	}

	/**
	 * Notes are stored only when the result has data, but incident types are requested whether or
	 * not the call succeeded.
	 */
	private fun getStandardRequirements() {
		disableActions( getString( R.string.getting_note_list ) )
		GetDeliveryNotes.execute( this ) { resultNotes: ApiResult<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>?> ->
			resultNotes.data?.result?.let { result ->
				GetDeliveryNotes.setLocal( this , result )
			}

			getGenericRequirements()
		}
	}

	/**
	 * Item types are stored only when the result has data; incident types follow in every case.
	 */
	private fun getLaboratoryRequirements() {
		disableActions( getString( R.string.getting_item_list ) )
		GetPickupItemType.execute( this ) { resultItemType: ApiResult<ApiResponse<GetPickupItemTypeRes>> ->
			resultItemType.data?.result?.let { result ->
				GetPickupItemType.setLocal( this , result )
			}

			getGenericRequirements()
		}

	}

	/**
	 * A non-null message locks the form and shows the message. null unlocks it and clears the
	 * text; for example, disableActions("Loading") makes isEnable false. The login button and the
	 * text links change isClickable, while the inputs, logo and company view change isEnabled.
	 */
	internal fun disableActions( message: String? = null ) {
		val isEnable = message == null

		findViewById<Button>( R.id.logInBtn ).isClickable                      							= isEnable
		findViewById<ImageView>( R.id.logoImage ).isEnabled                    							= isEnable
		findViewById<RelativeLayout>( R.id.companyView ).isEnabled             							= isEnable
		findViewById<EditText>( R.id.username ).isEnabled                      							= isEnable
		findViewById<EditText>( R.id.password ).isEnabled                      							= isEnable
		findViewById<TextView>( R.id.showPassword ).isClickable               								= isEnable
		findViewById<TextView>( R.id.privacyPolicyText ).isClickable               							= isEnable
		findViewById<TextView>( R.id.preloadingMessage ).text 												= message ?: getString( R.string.empty_str )
	}

	/**
	 * Finishing this activity keeps Back from returning to the login screen after sign-in.
	 */
	internal fun goToMainActivity() {
		MainActivity.start(this)
		finish()
	}

	/**
	 * The login view and the server selection view share space, and exactly one of them is visible
	 * after each toggle.
	 */
	private fun showLogIn() {
		findViewById<View>( R.id.userAccessView ).visibility = View.INVISIBLE
		findViewById<View>( R.id.userLogInView ).visibility = View.VISIBLE
	}

	private fun showAccess() {
		findViewById<View>( R.id.userLogInView ).visibility = View.INVISIBLE
		findViewById<View>( R.id.userAccessView ).visibility = View.VISIBLE
	}

	/**
	 * Asks for a development server address; the entry goes to betaIpAddress.
	 */
	private fun showDialogInp() {
		Dialogs.inputConfirmation( context = this
			, title = String.format( getString( R.string.LA_dialog_beta_title ) , ServerType.DEVELOPMENT.data.type.toLowerCase().capitalize() )
			, hint = getString( R.string.LA_dialog_beta_inp_hint )
			, positiveButton = getString( R.string.LA_dialog_beta_pos )
			, negativeButton = getString( R.string.LA_dialog_beta_neg )
			, inputListener = {
				betaIpAddress( it )
			}
		)
	}

	private fun betaIpAddress( value: String ) {
		if ( value.isEmpty() ) {
			showToast( getString( R.string.enter_ip_address ) )
		} else {
			if ( !URLUtil.isValidUrl( value ) ) {
				val errMessage = getString( R.string.invalid_ip_address )
				showToast( errMessage )
			} else {
				resetServer( ServerAccess( host = value , type = ServerType.DEVELOPMENT.data.type ) )
			}
		}
	}

	/**
	 * The screen is reset and the server saved only when no server is stored or the host differs.
	 * For example, picking sandbox while already on sandbox keeps the chosen company. The login
	 * view is shown in every case.
	 */
	private fun resetServer( data: ServerAccess ) {
		if ( serverPref?.data != null ) {
			if ( serverPref?.data?.host != data.host ) {
				resetDefaultScreen()
				serverPref?.data = data
			}
		} else {
			resetDefaultScreen()
			serverPref?.data = data
		}

		showLogIn()
	}

	/**
	 * On confirm, development asks for a URL, while sandbox and production switch to their
	 * predefined server data. Any other button returns to the login view.
	 */
	private fun showDialog( serverType: String ) {
		Dialogs.showConfirmation( context = this
			, title = String.format( getString( R.string.LA_dialog_beta_title ) , serverType.toLowerCase().capitalize() )
			, message = String.format( getString( R.string.LA_dialog_beta_message ) , serverType )
			, positiveButton = getString( R.string.LA_dialog_beta_pos )
			, negativeButton = getString( R.string.LA_dialog_beta_neg )
			, listener = DialogInterface.OnClickListener { _, which ->
				when ( which ) {
					DialogInterface.BUTTON_POSITIVE -> {
						when ( serverType ) {
							ServerType.DEVELOPMENT.data.type -> {
								showDialogInp()
							}

							ServerType.SANDBOX.data.type -> {
								resetServer( ServerType.SANDBOX.data )
							}

							ServerType.PRODUCTION.data.type -> {
								resetServer( ServerType.PRODUCTION.data )
							}
						}
					}

					else -> {
						showLogIn()
					}
				}
			}
		)
	}

	/**
	 * Each factory binds this activity and the value its callback needs (company code, profile or
	 * edition).
	 */
	private fun validateCompanyCodeCallback( activity: LoginActivity , code: String ) = CompanyCodeCallback( activity , code )
	private fun setFirebaseTokenCallback() = FirebaseTokenCallback
	private fun getMobileClientWarningsCallback( activity: LoginActivity , profile: ProfileEnt ) = MobileClientWarningsCallback( activity , profile )
	private fun getRouteCallback( activity: LoginActivity , edition: String ) = RouteCallback( activity , edition )
	private fun getGenericRequirementsCallback( activity: LoginActivity ) = GenericRequirementsCallback( activity )
}
