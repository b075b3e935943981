package objects;

/**
 * A request to the backend that failed and waits in pend_req to be replayed.
 */
public class PendingReq {
	public int id;
	public String action;
	public String value;

	public PendingReq(int id, String action, String value) {
		this.id = id;
		this.action = action;
		this.value = value;
	}
}
