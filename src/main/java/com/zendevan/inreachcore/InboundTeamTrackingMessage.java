/*
 * Collects team members in the order they are added, together with a UTC timestamp in seconds.
 * Reads with an out-of-range index return null rather than throwing.
 */
package com.zendevan.inreachcore;

import java.util.ArrayList;

public class InboundTeamTrackingMessage {
    public void addTeamMember(TeamTrackingMember teamMember) {
        m_teamMembers.add(teamMember);
    }

    public int getDateTimeSecsUtc() {
        return m_dateTimeSecsUtc;
    }

    public void setDateTimeSecsUtc(int dateTimeSecsUtc) {
        m_dateTimeSecsUtc = dateTimeSecsUtc;
    }

    public long getTeamMemberCount() {
        return m_teamMembers.size();
    }

    public TeamTrackingMember getTeamMember(int index) {
        // Both the negative index and the one past the end fall through to null.
        if(index >= 0 && index < m_teamMembers.size()) {
            return m_teamMembers.get(index);
        }

        return null;
    }

    private ArrayList<TeamTrackingMember> m_teamMembers = new ArrayList<TeamTrackingMember>();
    /**
     * -1 means no timestamp has been set.
     */
    private int m_dateTimeSecsUtc = -1;

}
