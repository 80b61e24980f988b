/*
 * Shows a full-screen dialog that lets a driver pick a company (tenant) before logging in. Each
 * time it starts, it authenticates with credentials from string resources, uses the returned
 * access token to fetch tenants with their mobile themes, and fills a list that a search box
 * filters by name. Picking an entry applies the tenant's Base64 theme attributes over defaults,
 * writes the logo to app storage, stores colours and identity in companyPref, and points
 * serverPref at the tenant's base URL. It then resets RetrofitClient, passes the host activity's
 * login views to ViewUtils.company and closes. The fetch callbacks, search watcher and click
 * handler all share the list fields and the adapter.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.mobile_theme.GetMobileTenantsThemes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.Authenticate
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.enum_.CompanyAttributes
import com.lantetor.sprinthub.driverapp.models.request.AuthenticateDriverReq
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ListAnyAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class CompanyFragment : BaseDialogFragment(){

    /**
     * Backs the visible list and stays null until a fetch returns at least one tenant, so typing
     * before then changes nothing on screen.
     */
    private var listViewAdapter: ListAnyAdapter? = null
    /**
     * Entries shown while search text is present; the click handler looks up rows in it by list
     * position.
     */
    private var searchedCompany:ArrayList<GetMobileTenantThemesRes> = ArrayList()
    /**
     * Full tenant list from the last successful fetch; it is replaced as a whole and never edited
     * in place.
     */
    private var listOfCompany:ArrayList<GetMobileTenantThemesRes> = ArrayList()
    /**
     * Resolved once, on first access; if the fragment has no context then, it stays null for the
     * fragment's life and every serverPref?. step is skipped.
     */
    private val serverPref: ServerPreferences? by lazy {
        context?.let { ServerPreferences.getInstance(it) }
    }

    companion object{
        const val TAG = "CompanyFragment"
        fun newInstance(): CompanyFragment {
            return CompanyFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it is called in onCreate
        // rather than in a later callback.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar_Dialogs)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_company, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to the dialog repeats the theming, the authentication
        // and the tenant fetch.
        setUpTheme()
        getAuthenticate()

    }

    private fun setUpTheme(){
        activity?.applicationContext?.let {
            // Needs the inflated view, so it can only run after onCreateView; it hands the app
            // bar, cancel button and progress bar to ViewUtils.company.
            ViewUtils.company(it,
                requireView().findViewById<RelativeLayout>(R.id.companyAppBarView),
                requireView().findViewById<Button>(R.id.companyCancelBtn),
                requireView().findViewById<ProgressBar>(R.id.progressCompany)
            )
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ListView>(R.id.companyList).apply {
            onItemClickListener =  object : AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position refers to whichever list the adapter shows: searchedCompany while
                    // there is search text, listOfCompany when the text is empty. For example,
                    // after typing "ab", position 0 is the first name containing "ab", not the
                    // first tenant.
                    val currentCompany = if(requireView().findViewById<EditText>(R.id.companySearchTxt).text.isNotEmpty()) (searchedCompany[position]) else(listOfCompany[position])
                    setIndexCompany(
                        currentCompany
                    )
                }

            }

        }

        requireView().findViewById<EditText>(R.id.companySearchTxt).apply {
            addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(p0: Editable?) {

                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // The filter is a case-insensitive substring match on name in the default
                    // locale: "AB" becomes "ab" and keeps a tenant named "Tabby". Empty text
                    // matches every name and restores the full list.
                    val searchText = p0.toString().lowercase(Locale.getDefault())
                    searchedCompany = listOfCompany.asSequence()
                        .filter { it.name.lowercase(Locale.getDefault()).contains(searchText) }
                        .toCollection(ArrayList())

                    // The adapter is refilled from searchedCompany rather than replaced, so the
                    // ListView keeps the same adapter object.
                    listViewAdapter?.clear()
                    searchedCompany.forEach { company ->
                        listViewAdapter?.add(company)
                    }

                }

            })
        }

        requireView().findViewById<Button>(R.id.companyCancelBtn).setOnClickListener {
            dismiss()
        }
    }

    private fun setIndexCompany(currentCompany: GetMobileTenantThemesRes) {
        // The fallbacks are Base64-encoded here because the theme attribute values are treated as
        // Base64. This lets both go through the same decoding step below.
        val defaultColor = "#ee1c25".toByteArray()
        // Uses the fixed host when serverPref, its data or its host is null.
        val defaultHost = (serverPref?.data?.host ?: "https://api.courier.example/").toByteArray()

        // The bundled logo is re-encoded as PNG and then Base64, and it is used when the tenant
        // has no LOGO attribute.
        var newLogo = BitmapFactory.decodeResource(resources,
            R.drawable.sprintdrive_image_logo
        )
        val stream = ByteArrayOutputStream()
        newLogo.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()

        var logo = Base64.encodeToString(byteArray, Base64.DEFAULT)
        var primary = Base64.encodeToString(defaultColor, Base64.DEFAULT)
        var primaryDark = Base64.encodeToString(defaultColor, Base64.DEFAULT)
        var accent = Base64.encodeToString(defaultColor, Base64.DEFAULT)
        var baseUrl = Base64.encodeToString(defaultHost, Base64.DEFAULT)

        // Each attribute is matched by name against a CompanyAttributes value. find keeps the
        // first match, and a missing attribute or null value leaves the fallback in place.
        currentCompany.mobileTheme.find { attributes ->
            attributes.attribute == CompanyAttributes.LOGO.value
        }?.value?.let {
            logo = it
        }

        primary =
            currentCompany.mobileTheme.find { attributes ->
                attributes.attribute == CompanyAttributes.PRIMARY.value
            }?.value ?: primary

        primaryDark =
            currentCompany.mobileTheme.find { attributes ->
                attributes.attribute == CompanyAttributes.PRIMARY_DARK.value
            }?.value ?: primaryDark

        currentCompany.mobileTheme.find { attributes ->
            attributes.attribute == CompanyAttributes.ACCENT.value
        }?.value?.let {
            accent = it
        }

        currentCompany.mobileTheme.find { attributes ->
            attributes.attribute == CompanyAttributes.BASE_URL.value
        }?.value?.let {
            baseUrl = it
        }

        context?.let {
            val basePath = it.filesDir.absolutePath
            val dir = File(basePath)

            if (!dir.exists()) {
                dir.mkdirs()
            }

            // The logo file is deleted and recreated on each selection, so it holds only the
            // latest tenant's image.
            val imageFileName = basePath + "sprint_hub_logo.jpg"
            val imageFile = File(imageFileName)

            if (imageFile.exists()) {
                imageFile.delete()
            }

            imageFile.createNewFile()

            try {
                // The logo decodes to raw image bytes, which are written unchanged; the colours
                // and base URL are decoded to strings only when they are stored below.
                val decodedStr = Base64.decode(logo, Base64.DEFAULT)
                val fos = FileOutputStream(imageFile)
                fos.write(decodedStr)
                fos.flush()
                fos.close()

                // Preferences are updated only after the logo write succeeds. An IOException skips
                // them, the server change and the dismiss, so the dialog stays open.
                companyPref.apply {
                    chooseCompany = true
                    logoPath = imageFileName
                    companyName = currentCompany.name
                    companyCode = currentCompany.tenancyName
                    this.primary = base64DecoderString(primary)
                    this.primaryDark = base64DecoderString(primaryDark)
                    this.accent = base64DecoderString(accent)
                }
                serverPref?.run {
                    this.data?.run {
                        tenant = base64DecoderString(baseUrl)
                        data = this
                        RetrofitClient.resetInstance(it)
                    }

                }

                //update theme
                activity?.let { hostActivity ->
                    hostActivity.applicationContext?.run {
                        // Passes the host activity's login button, logo text, company name and
                        // logo image to ViewUtils.company.
                        ViewUtils.company(this,
                            hostActivity.findViewById<Button>(R.id.logInBtn),
                            hostActivity.findViewById<TextView>(R.id.logoName),
                            hostActivity.findViewById<TextView>(R.id.companyName),
                            hostActivity.findViewById<ImageView>(R.id.logoImage)

                        )
                    }

                    // Set after ViewUtils.company so the company name ends up black whatever
                    // colour that call gave it.
                    hostActivity.findViewById<TextView>(R.id.companyName).setTextColor(Color.BLACK)

                    dismiss()

                }

            } catch (e: IOException) {
                e.printStackTrace()
            }


        }

    }

    /**
     * Passes null through as null; otherwise it decodes the Base64 and builds a String from the
     * bytes as UTF-8.
     */
    private fun base64DecoderString(key: String?): String?{
        if(key == null){
            return null
        }
        val decodedKey = Base64.decode(key, Base64.DEFAULT)
        return String(decodedKey)
    }

    private fun getAuthenticate() {

        val name = getString(R.string.mobile_un)
        val sec = getString(R.string.mobile_pw)

        // Builds the request from the two string resources, with null as the first argument.
        val req = AuthenticateDriverReq(null, sec, name)

        context?.let {
            // The loader shown here is hidden only by the later error and list paths, so it stays
            // up across both requests.
            Loader.showLoading(it, getString(R.string.LC_loader_company_list))
            Authenticate.execute(it, req) {res ->
                if(res.type == ApiResultType.OK) {
                    res.data?.result?.let { loginResult ->
                        getMobileTenants(loginResult.accessToken)
                    }
                } else {
                    Loader.hideLoading()
                    showToast(res.errorMessage ?: getString(R.string.network_error))
                }
            }
        }

    }

    private fun getMobileTenants(accessToken: String) {
        context?.let {
            // Receives the token from a successful authentication. The callback re-enables the
            // inputs first, whatever the result.
            GetMobileTenantsThemes.execute(it, accessToken) {res ->
                companyProgressHide(true)
                if(res.type == ApiResultType.OK) {
                    res.data?.result?.let { dataResult ->
                        showListOfCompany(dataResult)

                    }

                } else {
                    // The loader is hidden on this failure path and on the empty-list path.
                    Loader.hideLoading()
                    showToast(res.errorMessage ?: getString(R.string.network_error))
                }
            }
        }

    }

    private fun showListOfCompany(dataResult: ItemsTotalCount<GetMobileTenantThemesRes>) {
        // A positive totalCount fills the list; zero or less shows the no-tenant message and does
        // not reveal the search view.
        if(dataResult.totalCount > 0){
            listOfCompany = dataResult.items.toCollection(ArrayList())
            // Both fields point to the same list until the first text change, when searchedCompany
            // becomes a new filtered list.
            searchedCompany = listOfCompany

            context?.let {
                listViewAdapter = ListAnyAdapter(
                    it,
                    R.layout.list_image_text,
                    R.id.imageTxtItem,
                    dataResult.items
                )
                requireView().findViewById<ListView>(R.id.companyList).apply {
                    adapter = listViewAdapter
                }
                requireView().findViewById<RelativeLayout>(R.id.searchCompanyView).visibility = View.VISIBLE
                Loader.hideLoading()
            }

        }else{
            Loader.hideLoading()
            showToast(getString(R.string.no_tenant_found))
        }

    }

    /**
     * The flag also sets the enabled state: true hides the progress bar and enables the search
     * field, search button and list, while false shows progress and disables them.
     */
    private fun companyProgressHide(hide: Boolean){
        activity?.run {
            requireView().findViewById<ProgressBar>(R.id.progressCompany).visibility =
                if(hide) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<EditText>(R.id.companySearchTxt).isEnabled = hide
            requireView().findViewById<TextView>(R.id.companySearchBtn).isEnabled = hide
            requireView().findViewById<ListView>(R.id.companyList).isEnabled = hide
        }

    }
}
