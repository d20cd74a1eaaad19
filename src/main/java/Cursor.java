/**
 * One side of a battle: the party (Group) or an enemy troop (Context).
 */
public class Cursor {

    /** Exactly memberCount fighters. */
    public Animator[] members = new Animator[0];
    public int memberCount = 0;
    /** Record id of each member: hero ids for the party, /md record ids for a troop. */
    public short[] recordIds = new short[0];
    /** Set at battle start: startSide for the party, 2 - startSide for the troop. */
    public int side = 0;

    /** Battle start: every member's gauge, turns and battle effects are reset. */
    public void setSide(int side) {
        this.side = side;
        for (int i = 0; i < memberCount; i++) {
            members[i].enterBattle();
        }
    }

    /** End of an action: fallen members lose their status and boosts. */
    public void settle() {
        for (int i = 0; i < memberCount; i++) {
            if (!members[i].alive) {
                members[i].fall();
            }
        }
    }
}
