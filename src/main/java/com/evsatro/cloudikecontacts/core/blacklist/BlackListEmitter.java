/*
 * Defers one of two static calls until subscribe runs, capturing a target, an id and a boolean
 * flag. The constructor used fixes caseIndex. The form taking BlackListImpl first sets 0 and
 * routes to setAccountEnabledInternal. The form taking the Timeline last sets 1 and routes to
 * setBucketEnabledOnEmitter, which receives the id and flag before the target.
 */
package com.evsatro.cloudikecontacts.core.blacklist;

import com.evsatro.cloudikephotos.core.timeline.Timeline;

import sd.b_2;

public final class BlackListEmitter implements sd.d {
    public final int caseIndex;
    public final Object target;
    public final String id;
    public final boolean enabled;

    public BlackListEmitter(BlackListImpl target, String id, boolean enabled) {
        this.caseIndex = 0;
        this.target = target;
        this.id = id;
        this.enabled = enabled;
    }

    @Override // sd.d
    public final void subscribe(b_2 emitter) {
        switch (this.caseIndex) {
            case 0:
                BlackListImpl.setAccountEnabledInternal((BlackListImpl) this.target, this.id, this.enabled, emitter);
                return;
            default:
                Timeline.setBucketEnabledOnEmitter(this.id, this.enabled, (Timeline) this.target, emitter);
                return;
        }
    }

    public BlackListEmitter(String id, boolean enabled, Timeline target) {
        this.caseIndex = 1;
        this.id = id;
        this.enabled = enabled;
        this.target = target;
    }
}
