/*
 * Translates between Android contacts type codes and the lowercase type strings used on the card
 * side, in both directions, for each kind of contact data. The two internal methods choose a
 * per-kind map by Scope and hand off to private helpers. Reading looks the integer up directly,
 * while writing searches the map's values for an exact string match. Anything missing from a map
 * survives as a custom label, so a type can round-trip even without a native code. Every card
 * string is an enum constant's name, so renaming a constant changes what is read and written.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.provider.ContactsContract

object TypeConverter {

    /**
     * Selects which lookup table both directions use. ImProtocol works on the Im protocol codes,
     * while ImType works on the home, work or other type of the same Im row.
     */
    enum class Scope { phone, email, url, event, relation, address, ImType, ImProtocol, sip }

    /**
     * Reads a native type: a known code gives its card string, otherwise the native label,
     * otherwise an empty string. For example, Phone.TYPE_MOBILE gives "mobile" whatever the label,
     * while TYPE_CUSTOM (0) with label "Gym" gives "Gym" because 0 has an entry in no map.
     */
    internal fun cardType(nativeType: Int, nativeLabel: String?, scope: Scope): String =
        when (scope) {
            Scope.phone -> cardType(nativeType, nativeLabel, phoneTypesMap)
            Scope.email -> cardType(nativeType, nativeLabel, emailTypesMap)
            Scope.address -> cardType(nativeType, nativeLabel, addressTypesMap)
            Scope.event -> cardType(nativeType, nativeLabel, eventTypesMap)
            Scope.url -> cardType(nativeType, nativeLabel, urlTypesMap)
            Scope.relation -> cardType(nativeType, nativeLabel, relationTypesMap)
            Scope.ImType -> cardType(nativeType, nativeLabel, IMTypesMap)
            Scope.ImProtocol -> cardType(nativeType, nativeLabel, IMProtocolsMap)
            Scope.sip -> cardType(nativeType, nativeLabel, sipTypesMap)
        }

    /**
     * Returns (null, type) for a known card type, otherwise (cardType, default), so the string
     * survives as a custom label.
     */
    internal fun nativeType(cardType: String, scope: Scope): Pair<String?, Int> =
        when (scope) {
            // Example: "fax_home" gives (null, Phone.TYPE_FAX_HOME), while "Home" with a capital
            // gives ("Home", 0) because the match is case-sensitive.
            Scope.phone -> nativeType(cardType, phoneTypesMap)
            Scope.email -> nativeType(cardType, emailTypesMap)
            Scope.address -> nativeType(cardType, addressTypesMap)
            Scope.event -> nativeType(cardType, eventTypesMap)
            Scope.url -> nativeType(cardType, urlTypesMap)
            Scope.relation -> nativeType(cardType, relationTypesMap)
            Scope.ImType -> nativeType(cardType, IMTypesMap)
            // Im protocols fall back to -1, which is Im.PROTOCOL_CUSTOM. Every other scope falls
            // back to 0, which is BaseTypes.TYPE_CUSTOM, through the helper's default.
            Scope.ImProtocol -> nativeType(cardType, IMProtocolsMap, -1)
            Scope.sip -> nativeType(cardType, sipTypesMap)
        }

    /**
     * A known code wins over the label, so any stored label is dropped for a code with a map
     * entry. A null label with an unknown code gives "" rather than null.
     */
    private fun cardType(
        nativeType: Int, nativeLabel: String?, map: Map<Int, String>
    ): String = map[nativeType] ?: nativeLabel ?: ""

    // Known card types map to their native type with no label; unknown ones keep the label.
    private fun nativeType(
        cardType: String,
        map: Map<Int, String>,
        defaultType: Int = 0
    ): Pair<String?, Int> =
        map
            .filterValues { it == cardType }
            .keys.firstOrNull()
            ?.let { null to it }
            ?: (cardType to defaultType)


    /**
     * Values must stay unique within each map. The reverse lookup takes the first key whose value
     * matches, so a duplicate string would leave one native code unreachable when writing.
     */
    private val phoneTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER to CardMainType.other.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE to CardPhoneType.mobile.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK to CardPhoneType.fax_work.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME to CardPhoneType.fax_home.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_PAGER to CardPhoneType.pager.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK to CardPhoneType.callback.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_CAR to CardPhoneType.car.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN to CardPhoneType.company_main.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_ISDN to CardPhoneType.isdn.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_MAIN to CardPhoneType.main.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX to CardPhoneType.fax_other.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_RADIO to CardPhoneType.radio.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_TELEX to CardPhoneType.telex.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD to CardPhoneType.tty_tdd.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE to CardPhoneType.mobile_work.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER to CardPhoneType.pager_work.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT to CardPhoneType.assistant.name,
        ContactsContract.CommonDataKinds.Phone.TYPE_MMS to CardPhoneType.mms.name,
    )

    /**
     * Email.TYPE_MOBILE reuses the phone enum's "mobile" string. Email codes absent here, such as
     * a custom type, travel through the label.
     */
    private val emailTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Email.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.Email.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.Email.TYPE_OTHER to CardMainType.other.name,
        ContactsContract.CommonDataKinds.Email.TYPE_MOBILE to CardPhoneType.mobile.name
    )

    private val addressTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER to CardMainType.other.name
    )

    /**
     * Event.TYPE_CUSTOM has no entry, so custom events read as their label and write back with
     * code 0.
     */
    private val eventTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Event.TYPE_OTHER to CardMainType.other.name,
        ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY to CardEventType.anniversary.name,
        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY to CardEventType.birthday.name,
    )

    private val urlTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Website.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.Website.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.Website.TYPE_OTHER to CardMainType.other.name,
        ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE to CardUrlType.homepage.name,
        ContactsContract.CommonDataKinds.Website.TYPE_BLOG to CardUrlType.blog.name,
        ContactsContract.CommonDataKinds.Website.TYPE_FTP to CardUrlType.ftp.name,
        ContactsContract.CommonDataKinds.Website.TYPE_PROFILE to CardUrlType.profile.name,
    )

    private val relationTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT to CardRelationType.assistant.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER to CardRelationType.brother.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_CHILD to CardRelationType.child.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER to CardRelationType.domestic_partner.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_FATHER to CardRelationType.father.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND to CardRelationType.friend.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER to CardRelationType.manager.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER to CardRelationType.mother.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_PARENT to CardRelationType.parent.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER to CardRelationType.partner.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY to CardRelationType.referred_by.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE to CardRelationType.relative.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_SISTER to CardRelationType.sister.name,
        ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE to CardRelationType.spouse.name,
    )

    /**
     * Keyed by Im.PROTOCOL_* codes rather than TYPE_* codes, so it belongs with the protocol
     * column, and its fallback is -1 rather than 0.
     */
    private val IMProtocolsMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM to CardIMType.aim.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN to CardIMType.msn.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO to CardIMType.yahoo.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE to CardIMType.skype.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ to CardIMType.tencent_qq.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK to CardIMType.google_talk.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ to CardIMType.icq.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER to CardIMType.jabber.name,
        ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING to CardIMType.netmeeting.name,
    )

    private val IMTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.Im.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.Im.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.Im.TYPE_OTHER to CardMainType.other.name,
    )

    private val sipTypesMap: Map<Int, String> = mapOf(
        ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME to CardMainType.home.name,
        ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK to CardMainType.work.name,
        ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER to CardMainType.other.name,
    )

    /**
     * Shared by the home, work and other entries of the phone, email, address, event, url, Im and
     * sip maps, so one rename here changes the string for all of them.
     */
    enum class CardMainType { home, work, other }

    /**
     * The mobile constant also serves as the email mobile string, so it matters to two maps.
     */
    enum class CardPhoneType {
        mobile, mobile_work, pager_work, fax_work, fax_home, fax_other, pager, callback, car,
        company_main, assistant, radio, telex, tty_tdd, mms, main, isdn,
    }

    enum class CardEventType { birthday, anniversary }

    enum class CardUrlType { homepage, blog, profile, ftp }

    enum class CardRelationType {
        assistant, brother, child, domestic_partner, father, friend,
        manager, mother, parent, partner, referred_by, relative,
        sister, spouse
    }

    /**
     * tencent_qq and google_talk are the card spellings for PROTOCOL_QQ and PROTOCOL_GOOGLE_TALK,
     * so these strings differ from the Android constant suffixes.
     */
    enum class CardIMType {
        aim, msn, yahoo, skype, tencent_qq, google_talk, icq, jabber, netmeeting
    }
}
