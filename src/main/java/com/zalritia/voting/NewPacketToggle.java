/*
 * Holds a boolean toggle, set once in the constructor, as a pad attribute; dataEqualTo matches
 * only another INewPacketToggle with the same value, and dump gives "toggle=" plus the value.
 */
package com.zalritia.voting;

public class NewPacketToggle implements INewPacketToggle {

    private boolean m_bToggle = false;

    public NewPacketToggle(boolean toggle) {
        m_bToggle = toggle;
    }

    public boolean getToggle() {
        return m_bToggle;
    }

    public String dump() {
        return "toggle=" + m_bToggle;
    }

    public boolean dataEqualTo(IPadAttribute attribute) {
        return ((attribute instanceof INewPacketToggle) && (((INewPacketToggle) attribute).getToggle() == this.getToggle()));
    }
}
