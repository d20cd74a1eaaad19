/**
 * An enemy troop. The members are filled by the caller with copies of Animation.instances.
 */
public class Context extends Cursor {

    /** troopId indexes GameData.troopTable, whose rows are /md record ids. */
    public Context(int troopId) {
        short[] ids = GameData.troopTable[troopId];
        recordIds = new short[ids.length];
        System.arraycopy(ids, 0, recordIds, 0, ids.length);
        members = new Animator[recordIds.length];
        memberCount = recordIds.length;
    }
}
