/*
 * Wraps a lambda as a LiveData Observer that passes each new value straight to it.
 */
package za.co.telnoto.photos.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class AppViewModelObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        // Two adapters around the same function compare equal, and hashCode below matches that.
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun onChanged(value: Any?) {
        function(value)
    }

}
