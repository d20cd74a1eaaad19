/*
 * STAND-IN for the outside SMS billing service.
 *
 * The game's SMS billing is an outside service and is not rebuilt here. Every purchase goes
 * through GameData.sendSms(code, dataStore, index), which hands it to this object and returns
 * its answer. This stand-in sends nothing and answers every purchase UNPAID (false), so no
 * offer ever grants anything.
 */
public class MessageTarget {

    public MessageTarget() {
    }

    /** Answers the purchase of the two-digit charge code: always false = not paid. */
    public boolean send(String code, int index) {
        return false;
    }
}
