package com.evsatro.cloudikecontacts.core

/**
 * A planned backup is not allowed while the competing app holds the backup.
 */
class CompetitionDeniedException : Exception("Backup denied by a competing app")
