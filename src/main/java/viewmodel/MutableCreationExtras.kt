package viewmodel

/**
 *  [CreationExtras] that start with the entries of [initialExtras].
 *
 *  @param initialExtras Contains [CreationExtras] to be copied into the new instance
 */
class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
    CreationExtras() {

    init {
        // Entries are copied once at construction, then can be changed here without touching
        // initialExtras.
        map.putAll(initialExtras.map)
    }
}
