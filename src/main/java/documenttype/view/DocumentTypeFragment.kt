package documenttype.view

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import documenttype.adapter.DocumentTypeAdapter

internal class DocumentTypeListObserver<T>(private val fragment: DocumentTypeFragment) :
    Observer<List<DocumentTypeClass>> {
    override fun onChanged(list: List<DocumentTypeClass>?) {
        // A null list leaves the current adapter in place.
        if (list != null) {
            // Resets each item's combinedStepList from originalStepList on every new list.
            for (dtc in list) dtc.combinedStepList = dtc.originalStepList
            val adapterCountry: DocumentTypeAdapter = DocumentTypeAdapter(
                list,
                fragment,
                fragment.gallazaMainViewModel.isDocumentTypeOptionEnabled(),
                fragment.context,
                fragment.gallazaMainViewModel.gallazaSettings.getGallazaFont(FontEnum.DEFAULT)
            )
            // If the fragment's recyclerView is null, the new adapter is not attached.
            val recyclerView: RecyclerView? = fragment.recyclerView
            recyclerView?.adapter = adapterCountry
        }
    }
}
