package com.evsatro.evsatro.ui

/**
 * The selection state of one folder listing, kept per path in NavActivityVM.pathSelections.
 */
class FilesListSelections
