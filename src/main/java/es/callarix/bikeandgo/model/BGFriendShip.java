package es.callarix.bikeandgo.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Friendship request: user_id sent it to friend_id. fromUser is not part of the JSON; it is the
 * sender's profile, filled in after the request is read.
 */
public class BGFriendShip implements Serializable {

	private static final long serialVersionUID = 7164310329845725530L;
	private long id;
	private long user_id;
	private long friend_id;
	private Date created_at;
	@DataModel.IgnoreField
	private BGUser fromUser;

	public long getId() {
		return id;
	}

	public long getUser_id() {
		return user_id;
	}

	public long getFriend_id() {
		return friend_id;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public BGUser getFromUser() {
		return fromUser;
	}

	public void setFromUser(BGUser fromUser) {
		this.fromUser = fromUser;
	}

}
