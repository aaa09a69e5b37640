/*
 * Gson-mapped status of a server task: a raw state string plus a nullable result URL. State lists
 * the known states, and each one gives the wire code to compare against state.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class TaskStatus(
    @SerializedName("state")
    val state: String = "",
    @SerializedName("result_url")
    val resultUrl: String? = ""
) {
    /**
     * Each constant overrides getStateCode with its own code; NOT_STARTED's code equals the
     * default value of the state field.
     */
    enum class State {
        NOT_STARTED {
            override fun getStateCode(): String {
                return ""
            }
        },
        STARTED {
            override fun getStateCode(): String {
                return "started"
            }
        },
        DONE {
            override fun getStateCode(): String {
                return "done"
            }
        },
        ERROR {
            override fun getStateCode(): String {
                return "error"
            }
        };

        abstract fun getStateCode(): String
    }
}
