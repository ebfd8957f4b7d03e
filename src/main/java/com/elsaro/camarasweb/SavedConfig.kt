/*
 * Holds the saved form values as plain strings and turns them into a PublishConfig.
 */
package com.elsaro.camarasweb

data class SavedConfig(
    val server: String,
    val path: String,
    val user: String,
    val pass: String,
    val ctrl: String,
    val front: Boolean,
    val orient: String,
) {
    /**
     * ctrl, front and orient are not required for a config to count as complete.
     */
    val isComplete get() = server.isNotBlank() && path.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
    /**
     * A user or ctrl that is blank after trimming becomes null. pass is not trimmed, so only an
     * empty pass becomes null.
     */
    fun toPublishConfig() = PublishConfig(
        serverBase = server.trim(),
        path = path.trim(),
        user = user.trim().ifEmpty { null },
        pass = pass.ifEmpty { null },
        useFrontCamera = front,
        controlToken = ctrl.trim().ifEmpty { null },
        orient = orient,
    )

    override fun toString(): String =
        "SavedConfig(server=$server, path=$path, user=$user, pass=$pass$ctrl, front=$front, orient=$orient)"
}
