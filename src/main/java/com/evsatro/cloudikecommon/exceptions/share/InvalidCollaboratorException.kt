package com.evsatro.cloudikecommon.exceptions.share

/**
 * The collaborator given for a share is not a valid address; the message is always the same
 * fixed text.
 */
class InvalidCollaboratorException : Exception("Invalid collaborator!")
