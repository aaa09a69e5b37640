package com.evsatro.cloudikecommon.exceptions

/**
 * The password given for a password-protected shared link was rejected by the backend.
 */
class WrongPasswordException : Exception("Wrong password!")
