/*
 * Serializable base holding the text used to share an item on Facebook and Twitter: name, picture,
 * link, caption, description, properties and tweet text. Every field carries the
 * DataModel.IgnoreField annotation. copyShareInfo carries all seven values from one instance to
 * another.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

public class SharedObject implements Serializable {
	private static final long serialVersionUID = -5470297278107164997L;

    @DataModel.IgnoreField
	private String fb_name;
    @DataModel.IgnoreField
	private String fb_picture;
    @DataModel.IgnoreField
	private String fb_link;
    @DataModel.IgnoreField
	private String fb_caption;
    @DataModel.IgnoreField
	private String fb_description;
    @DataModel.IgnoreField
	private String fb_properties;
    @DataModel.IgnoreField
	private String tw_text;
	
	/**
	 * Copies all seven field references from the argument, which must not be null.
	 */
	public void copyShareInfo(SharedObject sharedObj) {
		this.fb_name = sharedObj.getFb_name();
		this.fb_picture = sharedObj.getFb_picture();
		this.fb_link = sharedObj.getFb_link();
		this.fb_caption = sharedObj.getFb_caption();
		this.fb_description = sharedObj.getFb_description();
		this.fb_properties = sharedObj.getFb_properties();
		this.tw_text = sharedObj.getTw_text();
	}
	
	/**
	 * All getters and setters are final except the fb_properties pair, so subclasses can override
	 * only those two.
	 */
	public final String getFb_name() {
		return fb_name;
	}

	public final void setFb_name(String fb_name) {
		this.fb_name = fb_name;
	}

	public final String getFb_picture() {
		return fb_picture;
	}

	public final void setFb_picture(String fb_picture) {
		this.fb_picture = fb_picture;
	}

	public final String getFb_link() {
		return fb_link;
	}

	public final void setFb_link(String fb_link) {
		this.fb_link = fb_link;
	}

	public final String getFb_caption() {
		return fb_caption;
	}

	public final void setFb_caption(String fb_caption) {
		this.fb_caption = fb_caption;
	}

	public final String getFb_description() {
		return fb_description;
	}

	public final void setFb_description(String fb_description) {
		this.fb_description = fb_description;
	}

	public String getFb_properties() {
		return fb_properties;
	}

	public void setFb_properties(String fb_properties) {
		this.fb_properties = fb_properties;
	}

	public final String getTw_text() {
		return tw_text;
	}

	public final void setTw_text(String tw_text) {
		this.tw_text = tw_text;
	}

}
