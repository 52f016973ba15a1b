/*
 * Shows a list of document types from the activity-scoped CameraViewModel and passes the user's
 * selection back to it. The view model is fetched in onCreate. Once the view exists, the
 * RecyclerView is set up and documentTypesLive is observed with the view's lifecycle. Each
 * non-null list is bound by DocumentTypeListObserver through a new adapter. Because recyclerView
 * is cleared in onDestroyView, a list that arrives without a view is not attached.
 */
package documenttype.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallazaSdk.R
import documenttype.adapter.DocumentTypeAdapter

/**
 * Lists the session's document types; choosing one starts the session for its steps.
 */
class DocumentTypeFragment : Fragment() {
    lateinit var gallazaMainViewModel: CameraViewModel
    var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so this fragment shares the same instance and
        // data with anything else in that activity that uses it.
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.gallaza_fragment_document_type, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<RecyclerView>(R.id.gallaza_recyclerview_document_types).apply {
            layoutManager = LinearLayoutManager(context)
        }
        // Tied to viewLifecycleOwner, the observer stops when the view is destroyed. It resumes
        // with the latest value when a new view is created.
        gallazaMainViewModel.documentTypesLive.observe(viewLifecycleOwner, DocumentTypeListObserver<DocumentTypeClass>(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the observer cannot attach an adapter to a destroyed view.
        recyclerView = null
    }

    fun onDocumentTypeSelected(documentType: DocumentTypeClass) {
        gallazaMainViewModel.onDocumentTypeSelected(documentType)
    }
}

internal class DocumentTypeListObserver<T>(private val fragment: DocumentTypeFragment) :
    Observer<List<DocumentTypeClass>?> {
    override fun onChanged(list: List<DocumentTypeClass>?) {
        if (list != null) {
            // Every emission overwrites each item's combinedStepList with its originalStepList.
            // This changes the shared items in place and discards any earlier combined steps.
            for (dtc in list) dtc.combinedStepList = dtc.originalStepList
            // A new adapter is built for each emission. A null list keeps whatever adapter is
            // already shown.
            val adapterCountry: DocumentTypeAdapter = DocumentTypeAdapter(
                list,
                fragment,
                fragment.gallazaMainViewModel.isDocumentTypeOptionEnabled(),
                fragment.context,
                fragment.gallazaMainViewModel.gallazaSettings.getGallazaFont(FontEnum.DEFAULT)
            )
            // The reference is null after onDestroyView, so the assignment below is then skipped.
            val recyclerView: RecyclerView? = fragment.recyclerView
            recyclerView?.adapter = adapterCountry
        }
    }
}
