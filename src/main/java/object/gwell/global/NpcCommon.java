/*
 * Holds process-wide state in one static field.
 */
package object.gwell.global;

public class NpcCommon {
	// The number of the account that is signed in; new contacts belong to it.
	public static String mThreeNum;
}
