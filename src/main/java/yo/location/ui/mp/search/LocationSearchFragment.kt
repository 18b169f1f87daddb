/*
 * Builds a search panel of a query field over a list, both wired to one LocationSearchController
 * that the fragment creates lazily from its arguments. Each text edit calls setQuery, each results
 * change refills the list with titles (falling back to the raw id), and a tap selects the id at
 * that position. View creation and destruction are reported on the controller's opened and closed
 * signals, and back presses ask the controller to close.
 */
package yo.location.ui.mp.search

import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import rs.core.event.Signal

/** The location search panel: a query field over the matching locations. */
class LocationSearchFragment : Fragment() {
    /** The panel asks to be closed and opened again. */
    val onRestartRequest = Signal<Unit>()
    /**
     * Created on the first getController call, so the arguments must be set through newInstance
     * before then; the field lives on across view rebuilds.
     */
    private var controller: LocationSearchController? = null

    fun getController(): LocationSearchController {
        return controller ?: LocationSearchController(arguments.getBoolean(ARG_HOME_SEARCH)).also { controller = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val queryView = EditText(context)
        val listView = ListView(context)
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        listView.adapter = adapter
        val controller = getController()
        // Labels follow the order of resultIds, so a list position maps straight back to an id in
        // the click listener below.
        controller.onResultsChange.add {
            adapter.clear()
            adapter.addAll(controller.resultIds.map { controller.findInfo(it)?.title ?: it })
        }
        listView.setOnItemClickListener { _, _, position, _ -> controller.select(controller.resultIds[position]) }
        queryView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                controller.setQuery(s.toString())
            }
        })
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(queryView)
        layout.addView(listView)
        return layout
    }

    /**
     * Dispatched after onCreateView has wired the listeners to the controller.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getController().onOpened.dispatch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getController().onClosed.dispatch()
    }

    /**
     * Always consumes the back press; actually closing is left to whoever listens on
     * onCloseRequest.
     */
    fun handleBack(): Boolean {
        getController().close()
        return true
    }

    companion object {
        private const val ARG_HOME_SEARCH = "isInitialHomeSearch"
        private const val ARG_STANDALONE = "isStandalone"

        /** [isStandalone]: opened on its own rather than over the main window. */
        fun newInstance(isInitialHomeSearch: Boolean, isStandalone: Boolean): LocationSearchFragment {
            val fragment = LocationSearchFragment()
            val args = Bundle()
            args.putBoolean(ARG_HOME_SEARCH, isInitialHomeSearch)
            args.putBoolean(ARG_STANDALONE, isStandalone)
            fragment.arguments = args
            return fragment
        }

        /**
         * The location id is null when the extras lack "locationId".
         */
        fun parseEditResult(extras: Bundle): LocationEditResult = LocationEditResult(extras.getString("locationId"))
    }
}
