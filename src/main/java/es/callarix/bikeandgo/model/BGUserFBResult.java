/*
 * Wraps a single BGUserFB value in a field named result.
 */
package es.callarix.bikeandgo.model;

public class BGUserFBResult {
	
	private BGUserFB result;

	public BGUserFB getresult() {
		return result;
	}

	public void setresult(BGUserFB result) {
		this.result = result;
	}
}
