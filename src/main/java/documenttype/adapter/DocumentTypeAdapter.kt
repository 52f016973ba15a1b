/*
 * Binds each document type to a TextView row. The label comes from a string resource named after
 * the type when one exists, and otherwise from the raw type. Every tap reports back to the
 * fragment.
 */
package documenttype.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallazaSdk.R
import documenttype.view.DocumentTypeFragment
import java.util.Locale

/**
 * The session's document types; a tap chooses one while choosing is enabled.
 */
class DocumentTypeAdapter(
    private val documentTypes: List<DocumentTypeClass>,
    private val fragment: DocumentTypeFragment,
    private val isOptionEnabled: Boolean,
    private val context: Context?,
    private val typeface: Typeface
) : RecyclerView.Adapter<DocumentTypeAdapter.ViewHolder>() {

    class ViewHolder(val nameView: TextView) : RecyclerView.ViewHolder(nameView)

    /**
     * The layout's root must be a TextView, or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.gallaza_item_document_type, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val documentType = documentTypes[position]
        /**
         * Resolved by name at runtime, so PASSPORT looks up gallaza_document_type_passport. A null
         * context or a missing resource yields 0.
         */
        val nameRes = context?.resources?.getIdentifier(
            "gallaza_document_type_${documentType.documentType.lowercase(Locale.ROOT)}", "string", context.packageName
        ) ?: 0
        /**
         * The !! holds because a non-zero id can only come from a non-null context.
         */
        holder.nameView.text = if (nameRes != 0) context!!.getString(nameRes) else documentType.documentType
        holder.nameView.typeface = typeface
        /**
         * Disabled rows do not fire clicks, so isOptionEnabled also blocks selection even though
         * the listener is still set.
         */
        holder.nameView.isEnabled = isOptionEnabled
        /**
         * Captures the item bound at this position, so a recycled holder reports its current type.
         */
        holder.nameView.setOnClickListener { fragment.onDocumentTypeSelected(documentType) }
    }

    override fun getItemCount() = documentTypes.size
}
