package com.evsatro.cloudikecontacts.core.competition

import subjects.BehaviorSubject

interface CompetitionAnalyzer {
    /**
     * A BehaviorSubject hands each new subscriber the latest status first.
     */
    val competitionSubj: BehaviorSubject<CompetitionStatus>
}
