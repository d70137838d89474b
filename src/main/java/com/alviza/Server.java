package com.alviza;

import android.util.Log;

import java.util.Locale;

/**
 * One entry in the server list. When isDivider is set, it is instead a section header row that has
 * a title and the "HEADER" country code.
 */
public class Server {
	private int id;
	private String city;
	private String region;
	private String country_code;
	private String country_name;
	private boolean optimized_anonymous;
	private boolean optimized_streaming;
	private boolean optimized_massmail;
	private boolean optimized_torrent;
	private int non_ssl_port;
	private int ssl_port;
	private int status;
	private String ip;
	private boolean isSelected;
	private boolean isDivider;
	private String dividerTitle;
	/**
	 * Debug output only; the fields are written one per log line under a fixed tag.
	 */
	public void printToLog() {
		Log.d("Server Object", "id: " + id);
		Log.d("Server Object", "city: " + city);
		Log.d("Server Object", "region: " + region);
		Log.d("Server Object", "country_code: " + country_code);
		Log.d("Server Object", "country_name: " + country_name);
		Log.d("Server Object", "optimized_anonymous: " + optimized_anonymous);
		Log.d("Server Object", "optimized_streaming: " + optimized_streaming);
		Log.d("Server Object", "optimized_massmail: " + optimized_massmail);
		Log.d("Server Object", "optimized_torrent: " + optimized_torrent);
		Log.d("Server Object", "non_ssl_port: " + non_ssl_port);
		Log.d("Server Object", "ssl_port: " + ssl_port);
		Log.d("Server Object", "status: " + status);
		Log.d("Server Object", "ip: " + ip);
	}
	/**
	 * Dividers return dividerTitle, which may be null if it was never set. Other entries need
	 * non-null country_name and city, or this throws.
	 */
	public String getServerTitle() {
		if(isDivider) return dividerTitle;
		// Names are compared ignoring case under the default locale. For example, country
		// "Singapore" with city "singapore" gives "Singapore", while "Germany" with city
		// "Frankfurt" gives "Germany - Frankfurt".
		return (country_name.toLowerCase(Locale.getDefault()).contentEquals(city.toLowerCase(Locale.getDefault()))) ? country_name : (country_name + " - " + city);
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}
	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}
	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}
	/**
	 * @return the country_code
	 */
	public String getCountry_code() {
		return country_code;
	}
	/**
	 * @param country_code the country_code to set
	 */
	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}
	/**
	 * @return the country_name
	 */
	public String getCountry_name() {
		return country_name;
	}
	/**
	 * @param country_name the country_name to set
	 */
	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}
	/**
	 * @return the optimized_anonymous
	 */
	public boolean isOptimized_anonymous() {
		return optimized_anonymous;
	}
	/**
	 * @param optimized_anonymous the optimized_anonymous to set
	 */
	public void setOptimized_anonymous(boolean optimized_anonymous) {
		this.optimized_anonymous = optimized_anonymous;
	}
	/**
	 * @return the optimized_streaming
	 */
	public boolean isOptimized_streaming() {
		return optimized_streaming;
	}
	/**
	 * @param optimized_streaming the optimized_streaming to set
	 */
	public void setOptimized_streaming(boolean optimized_streaming) {
		this.optimized_streaming = optimized_streaming;
	}
	/**
	 * @return the optimized_massmail
	 */
	public boolean isOptimized_massmail() {
		return optimized_massmail;
	}
	/**
	 * @param optimized_massmail the optimized_massmail to set
	 */
	public void setOptimized_massmail(boolean optimized_massmail) {
		this.optimized_massmail = optimized_massmail;
	}
	/**
	 * @return the optimized_torrent
	 */
	public boolean isOptimized_torrent() {
		return optimized_torrent;
	}
	/**
	 * @param optimized_torrent the optimized_torrent to set
	 */
	public void setOptimized_torrent(boolean optimized_torrent) {
		this.optimized_torrent = optimized_torrent;
	}
	/**
	 * @return the non_ssl_port
	 */
	public int getNon_ssl_port() {
		return non_ssl_port;
	}
	/**
	 * @param non_ssl_port the non_ssl_port to set
	 */
	public void setNon_ssl_port(int non_ssl_port) {
		this.non_ssl_port = non_ssl_port;
	}
	/**
	 * @return the ssl_port
	 */
	public int getSsl_port() {
		return ssl_port;
	}
	/**
	 * @param ssl_port the ssl_port to set
	 */
	public void setSsl_port(int ssl_port) {
		this.ssl_port = ssl_port;
	}
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}
	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
	/**
	 * ip may hold several comma-separated entries; only the first is used. For example, "a,b"
	 * gives "a". Returns "" for null or empty ip.
	 */
	public String getDesiredIp() {
		return ip != null && !ip.equals("") ? ip.split(",")[0] : "";
	}
	/**
	 * @param value the isDivider to set
	 */
	public void setIsDivider(boolean value) {
		// Turning the divider flag on overwrites country_code with "HEADER". Turning it off does
		// not restore the previous code.
		this.isDivider = value;
		if(this.isDivider) {
			country_code = "HEADER";
		}
	}
	public boolean getIsDivider() {
		return isDivider;
	}
	public void setDividerTitle(String title) {
		dividerTitle = title;
	}
	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}
	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	
}
