package breadcrumbs

/**
 * One folder of the path shown above the files list: its name and its full path. The root has the
 * files title as its name and "/" as its path.
 */
data class Breadcrumb(val name: String?, val path: String?)
