package app.family.ui

import com.evsatro.cloudikephotos.core.data.dto.FamilyItem

/**
 * State of the family collection as the photos screens see it: none yet, or created.
 */
sealed class FamilyEvent {
    object FamilyEventNone : FamilyEvent()
    data class FamilyCreated(val family: FamilyItem) : FamilyEvent()
}
