/*
 * One shared ToolInstance, exposed to Java as a static field.
 */
package app.tools

import com.evsatro.evsatro.tool.RequestStateHolder

class ToolInstance : RequestStateHolder() {
    companion object {
        @JvmField
        val instance = ToolInstance()
    }
}
