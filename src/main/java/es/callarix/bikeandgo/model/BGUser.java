/*
 * Holds one user's account and profile data: login credentials, Facebook sign-in fields, personal
 * details, location ids and names, an avatar and activity statistics. Statistics fields start at
 * zero, and most of their setters, plus several getters, turn a null into 0 so callers can unbox
 * the result without a check. Identity rests on the id field, which starts at -1 and is the only
 * value the equals method compares. Accessors mostly mirror field names, with exceptions such as
 * getPaisId and getPersonalComplete.
 */
package es.callarix.bikeandgo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class BGUser implements Serializable  {
	/**
	 * Fixed stream version for Java serialization; changing it makes previously serialized users
	 * unreadable by this class.
	 */
	private static final long serialVersionUID = 1L;
	private String email;
	private String username;
	private String password;
	private String password_confirmation;
	
	/**
	 * Pins the JSON key to encrypted_password even if the Gson instance applies a field naming
	 * policy.
	 */
	@SerializedName("encrypted_password")
	private String encrypted_password;
	private BGAvatar avatar;
	private String nombre;
	private String apellidos;
	private Date fnacimiento;
	private String twitter;
	private Integer tipobici_id;
	private Float peso;
	private Float estatura;
	private Integer provincia_id;
	private Integer pais_id;
	private String pais;
	private String provincia_string;
	private String tipobici;
	@DataModel.IgnoreField
	private String avatarTemp;
	private String fbtk;
	
	@DataModel.IgnoreField
	private long id = -1;
	private String gender;
	private String provincia;
	
	private Boolean sign_in_with_facebook;
	private String  sign_in_facebook_id;
	
	private Boolean personal_information_completed;
	
	private Boolean super_user;
	
	private Boolean perico;
	
	@DataModel.IgnoreField
	private Float m_recorridos=0f;
	
	@DataModel.IgnoreField
	private Float velocidad_media=0f;
	
	@DataModel.IgnoreField
	private Integer tiempo_total=0;
	
        @DataModel.IgnoreField
	private Integer rutas_count=0;
	
        @DataModel.IgnoreField
        private Integer favoritas_count = 0; 
        
        /**
         * Has no initializer, so getFriends_count returns null until setFriends_count or addFriend
         * runs.
         */
        @DataModel.IgnoreField
	private Integer friends_count;
	
        @DataModel.IgnoreField
        private Integer calorias_consumidas=0; 
        
	@DataModel.IgnoreField 
	private Boolean friend=false; // if the user is a friend of the signed user 

        /**
         * Returns 0 when the field is null, for example after setCalorias_consumidas(null), which
         * stores null as given.
         */
        public Integer getCalorias_consumidas() {
            return (calorias_consumidas == null ? 0 : calorias_consumidas);
        }

        public void setCalorias_consumidas(Integer calorias_consumidas) {
            this.calorias_consumidas = calorias_consumidas;
        }
        
        /**
         * Same null-to-0 rule as getCalorias_consumidas; setFavoritas_count also stores null
         * unchanged.
         */
        public Integer getFavoritas_count() {
            return (favoritas_count == null? 0 : favoritas_count) ;
        }

        public void setFavoritas_count(Integer fcount) {
            this.favoritas_count = fcount;
        }
        
	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEncrypted_password() {
		return encrypted_password;
	}

	public void setEncrypted_password(String encrypted_password) {
		this.encrypted_password = encrypted_password;
	}

	public BGAvatar getAvatar() {
		return avatar;
	}

	public void setAvatar(BGAvatar avatar) {
		this.avatar = avatar;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String name) {
		this.nombre = name;
	}
	
	public String getApellidos() {
		return apellidos;
	}

	public void setApellidos(String lastname) {
		this.apellidos = lastname;
	}

	public Date getFnacimiento() {
		return fnacimiento;
	}
	
	public void setFnacimiento(Date fecha) {
		this.fnacimiento = fecha;
	}
	
	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}
	
	public String getTwitter(){
		return this.twitter;
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public Integer getTipobici_id() {
		return tipobici_id;
	}

	public void setTipobici_id(Integer tipobici_id) {
		this.tipobici_id = tipobici_id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword_confirmation() {
		return password_confirmation;
	}

	public void setPassword_confirmation(String password_confirmation) {
		this.password_confirmation = password_confirmation;
	}
	
	public String getAvatarTemp() {
		return avatarTemp;
	}

	public void setAvatarTemp(String avatarTemp) {
		this.avatarTemp = avatarTemp;
	}
	
	public void setProvincia_id(Integer provincia_id) {
		this.provincia_id = provincia_id;
	}

	public Integer getProvincia_id() {
		return this.provincia_id;
	}
	
	public void setEstatura(Float estatura) {
		this.estatura = estatura;
	}

	public Float getEstatura() {
		return this.estatura;
	}
	
	public void setPeso(Float peso) {
		this.peso = peso;
	}

	public Float getPeso() {
		return this.peso;
	}
	
	public String getfbtk() {
		return this.fbtk;
	}
	
	public void setfbtk(String fbtk) {
		this.fbtk = fbtk;
	}
	
	/**
	 * Integer country id; the String overload of setPaisId writes a different field.
	 */
	public Integer getPaisId(){
		return pais_id;
	}
	
	public void setPaisId(Integer pais_id){
		this.pais_id = pais_id;
	}
	
	public String getPais(){
		return pais;
	}
	
	/**
	 * This String overload writes pais, the value getPais returns, and leaves pais_id untouched.
	 */
	public void setPaisId(String pais){
		this.pais = pais;
	}
	
	public String getProvinciaString(){
		return provincia_string;
	}
	
	public void setProvinciaString(String provincia_string){
		this.provincia_string = provincia_string;
	}
	
	public Boolean getPersonalComplete(){
		return personal_information_completed;
	}
	
	public void setPersonalComplete(Boolean personal_information_complete){
		this.personal_information_completed = personal_information_complete;
	}
	
	public Boolean getSignInWithFacebook(){
		return sign_in_with_facebook;
	}
	
	public void setSignInWithFacebook(Boolean sign_in_with_facebook){
		this.sign_in_with_facebook = sign_in_with_facebook;
	}
	
	public String getFacebookId(){
		return sign_in_facebook_id;
	}
	
	public void setFacebookId(String sign_in_facebook_id){
		this.sign_in_facebook_id = sign_in_facebook_id;
	}
	
	public Boolean getSuperUser(){
		return super_user;
	}
	
	public void setSuperUser(Boolean super_user){
		this.super_user = super_user;
	}

	/**
	 * These accessors are final, so subclasses cannot override them.
	 */
	public final String getTipobici() {
		return tipobici;
	}

	public final void setTipobici(String tipobici) {
		this.tipobici = tipobici;
	}

	public final String getGender() {
		return gender;
	}

	public final void setGender(String gender) {
		this.gender = gender;
	}

	public final Integer getFriends_count() {
		return friends_count;
	}

	public final void setFriends_count(Integer f_count) {
		// Stores 0 for null, so after this call getFriends_count never returns null.
		this.friends_count = (f_count == null) ? 0 : f_count ; 
	}
	
	public final void addFriend() {
		// Counts up from null as if from 0: null becomes 1, and 3 becomes 4.
		this.friends_count = (this.friends_count == null) ? 1 : (this.friends_count + 1);
	}

	public final Float getM_recorridos() {
		return m_recorridos;
	}

	public final void setM_recorridos(Float km_recorridos) {
		// A null argument is stored as 0f.
		this.m_recorridos = (km_recorridos == null) ? 0f : km_recorridos;
	}

	/**
	 * Reads 0F for a null field; the setter below already stores null as 0F.
	 */
	public final Float getVelocidad_media() {
		return (velocidad_media == null) ? 0F : velocidad_media;
	}

	public final void setVelocidad_media(Float velocidad_media) {
		this.velocidad_media = (velocidad_media == null) ? 0F : velocidad_media;
	}

	public final Integer getTiempo_total() {
		return (tiempo_total == null) ? 0 : tiempo_total;
	}

	public final void setTiempo_total(Integer tiempo_total) {
		this.tiempo_total = (tiempo_total == null) ? 0 : tiempo_total;
	}

	/**
	 * No null check here; the 0 initializer and the setter's null-to-0 rule keep the field
	 * non-null while it is written only through this class.
	 */
	public Integer getRutas_count() {
		return rutas_count;
	}

	public void setRutas_count(Integer rutas_count) {
            this.rutas_count = (rutas_count == null) ? 0 : rutas_count;
	}
	
	/**
	 * Boxed and starting at false, but setFriend stores null as given, so this can return null.
	 */
	public Boolean isFriend() {
		return friend;
	}

	public void setFriend(Boolean friend) {
		this.friend = friend;
	}

	/**
	 * Compares only ids with ==, which is exact here because id is a primitive long; a null
	 * argument gives false, and fields such as email or username play no part.
	 */
	public boolean equals(BGUser u) {
		boolean r = false;
		if (u!=null) {
			if (this!=null) {
				r = id == u.getId();
			}
		}
		return r;
	}

	public Boolean getPerico() {
		return perico;
	}
	public void setPerico(Boolean perico) {
		this.perico = perico;
	}

}
