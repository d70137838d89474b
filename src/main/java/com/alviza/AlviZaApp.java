/*
 * Keeps the VPN client's app-wide session state in the Application object, which every component
 * of the process shares. Client IP, password, license fields, the server list and the connected
 * server live only in memory and are lost when the process ends. The key, the VPN user and the
 * selected server id are saved in the default SharedPreferences and survive restarts. The VPN user
 * is stored under a preference whose name is the current key, so setKey must run before getVpnUser
 * or setVpnUser. The class also maps two-letter country codes to flag drawables, building that
 * table on first use.
 */
package com.alviza;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alviza.openvpn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlviZaApp extends Application {

	private String TAG = AlviZaApp.class.getSimpleName();
    public static final String SERVER_URL = "https://api.vpnservice.example";
    public static final String APP_VERSION = "2.0.2099";
    public static final int SERVER_FIELD_COUNT = 13;
    
    /**
     * These fields exist only in memory: unlike the key, VPN user and selected server, they are
     * never written to preferences, so a new process starts with them null or zero.
     */
    private String newVersion;
    private String clientIP;
    private String vpnPassword;
    private String licenseExpires;
    private int licenseStatus;
    /**
     * May be null until getServers first runs or setServer stores a list; callers should go
     * through getServers, which never returns null.
     */
    private List<Server> serverList;
    /**
     * Stays null until the first getCountryFlag call fills it; being public, other code can read
     * or replace it, and a non-null replacement is used as is.
     */
    public HashMap<String, Integer> mapFlag;
    /**
     * Set only through setConnectedServer; clearData does not reset it.
     */
    private Server connectedServer;
    
    public String getClientIP() {
		return clientIP;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	/**
	 * Returns an empty string when no key was ever stored, and clearData also stores an empty
	 * string here.
	 */
	public String getKey() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return sp.getString("Key", "");
	}
	/**
	 * commit writes to storage synchronously before returning, so the new key is already saved
	 * when getVpnUser or setVpnUser next read it to pick their entry.
	 */
	public void setKey(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = sp.edit();
		e.putString("Key", key);
		e.commit();
		
	}
	
	/**
	 * The id is saved with putLong, so it must be read with getLong; reading that entry with
	 * getInt would throw ClassCastException. Returns -1 when nothing was ever saved.
	 */
	public int getSelectedServer() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long serverId = sp.getLong("SelectedServer", -1);
		return (int)serverId;
	}
	/**
	 * The int is widened to long on write, so the cast back in getSelectedServer loses nothing:
	 * saving 42 stores 42L, which reads back as 42.
	 */
	public void setSelectedServer(int serverId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = sp.edit();
		e.putLong("SelectedServer", serverId);
		e.commit();
		
	}
	/**
	 * The preference name is whatever getKey returns right now, so a different stored key makes
	 * this read a different entry, and the default is an empty string.
	 */
	public String getVpnUser() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return sp.getString(getKey(), "");
	}
	
	/**
	 * Writes under the preference named by the current key; after setKey stores another key, this
	 * value is no longer the one getVpnUser reads.
	 */
	public void setVpnUser(String vpnUser) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = sp.edit();
		e.putString(getKey(), vpnUser);
		e.commit();
		
	}
	
	/**
	 * Starts at 0 and clearData sets it back to 0; nothing else in this class interprets the
	 * value.
	 */
	public int getLicenseStatus() {
		return licenseStatus;
	}
	public void setLicenseStatus(int licenseStatus) {
		this.licenseStatus = licenseStatus;
	}
	
	public String getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public String getLicenseExpires() {
		return licenseExpires;
	}
	public void setLicenseExpires(String licenseExpires) {
		this.licenseExpires = licenseExpires;
	}
	public String getVpnPassword() {
		return vpnPassword;
	}
	public void setVpnPassword(String vpnPassword) {
		this.vpnPassword = vpnPassword;
	}
	
    /**
     * Creates an empty list when none is set, so the result is never null and is the same object
     * later calls return.
     */
    public List<Server> getServers(){
    	if(serverList == null){
    		serverList = new ArrayList<Server>();
    	}
    	return serverList;
    }
    
    /**
     * Stores the caller's list object itself, so later changes through getServers or clearData
     * show up in the caller's list too; passing null makes the next getServers create a new empty
     * list.
     */
    public void setServer(List<Server> server){
    	this.serverList = server;
    }
    
    /**
     * Resets the in-memory fields and overwrites the saved key and VPN user with empty strings.
     * The saved selected server id, connectedServer and mapFlag keep their values.
     */
    public void clearData() {
    	this.clientIP = null;
    	// setKey runs before setVpnUser, so the blanked VPN user entry is the one named by the new
    	// key value.
    	this.setKey("");
    	this.licenseStatus = 0;
    	this.newVersion = null;
    	this.licenseExpires = null;
    	this.setVpnUser("");
    	this.vpnPassword = null;
    	// clear empties the list in place, so any code still holding the list from getServers sees
    	// it empty too; the null check is needed because the list is created lazily.
    	if (serverList != null) serverList.clear();
    }
    
    /**
     * Returns the flag drawable id for a code, or none_flag when the code is not in the table. The
     * match is case-sensitive: "US" finds the flag while "us" falls back to none_flag. A null code
     * also gets none_flag, because HashMap.containsKey(null) is false when no null key was stored.
     */
    public int getCountryFlag(String country_code) {
    	if(mapFlag == null) {
    		mapFlag = new HashMap<String, Integer>();
    		mapFlag.put("AD", R.drawable.ad);
    		mapFlag.put("AE", R.drawable.ae);
    		mapFlag.put("AF", R.drawable.af);
    		mapFlag.put("AG", R.drawable.ag);
    		mapFlag.put("AI", R.drawable.ai);
    		mapFlag.put("AL", R.drawable.al);
    		mapFlag.put("AM", R.drawable.am);
    		mapFlag.put("AN", R.drawable.an);
    		mapFlag.put("AO", R.drawable.ao);
    		mapFlag.put("AQ", R.drawable.aq);
    		mapFlag.put("AR", R.drawable.ar);
    		mapFlag.put("AS", R.drawable.as);
    		mapFlag.put("AT", R.drawable.at);
    		mapFlag.put("AU", R.drawable.au);
    		mapFlag.put("AW", R.drawable.aw);
    		mapFlag.put("AZ", R.drawable.az);
    		mapFlag.put("BA", R.drawable.ba);
    		mapFlag.put("BB", R.drawable.bb);
    		mapFlag.put("BD", R.drawable.bd);
    		mapFlag.put("BE", R.drawable.be);
    		mapFlag.put("BF", R.drawable.bf);
    		mapFlag.put("BG", R.drawable.bg);
    		mapFlag.put("BH", R.drawable.bh);
    		mapFlag.put("BI", R.drawable.bi);
    		mapFlag.put("BJ", R.drawable.bj);
    		mapFlag.put("BM", R.drawable.bm);
    		mapFlag.put("BN", R.drawable.bn);
    		mapFlag.put("BO", R.drawable.bo);
    		mapFlag.put("BR", R.drawable.br);
    		mapFlag.put("BS", R.drawable.bs);
    		mapFlag.put("BT", R.drawable.bt);
    		mapFlag.put("BW", R.drawable.bw);
    		mapFlag.put("BY", R.drawable.by);
    		mapFlag.put("BZ", R.drawable.bz);
    		mapFlag.put("CA", R.drawable.ca);
    		mapFlag.put("CD", R.drawable.cd);
    		mapFlag.put("CF", R.drawable.cf);
    		mapFlag.put("CG", R.drawable.cg);
    		mapFlag.put("CH", R.drawable.ch);
    		mapFlag.put("CI", R.drawable.ci);
    		mapFlag.put("CK", R.drawable.ck);
    		mapFlag.put("CL", R.drawable.cl);
    		mapFlag.put("CM", R.drawable.cm);
    		mapFlag.put("CN", R.drawable.cn);
    		mapFlag.put("CO", R.drawable.co);
    		mapFlag.put("CR", R.drawable.cr);
    		mapFlag.put("CU", R.drawable.cu);
    		mapFlag.put("CV", R.drawable.cv);
    		mapFlag.put("CY", R.drawable.cy);
    		mapFlag.put("CZ", R.drawable.cz);
    		mapFlag.put("DE", R.drawable.de);
    		mapFlag.put("DJ", R.drawable.dj);
    		mapFlag.put("DK", R.drawable.dk);
    		mapFlag.put("DM", R.drawable.dm);
    		mapFlag.put("DZ", R.drawable.dz);
    		mapFlag.put("EC", R.drawable.ec);
    		mapFlag.put("EE", R.drawable.ee);
    		mapFlag.put("EG", R.drawable.eg);
    		mapFlag.put("EH", R.drawable.eh);
    		mapFlag.put("ER", R.drawable.er);
    		mapFlag.put("ES", R.drawable.es);
    		mapFlag.put("ET", R.drawable.et);
    		mapFlag.put("FI", R.drawable.fi);
    		mapFlag.put("FJ", R.drawable.fj);
    		mapFlag.put("FM", R.drawable.fm);
    		mapFlag.put("FO", R.drawable.fo);
    		mapFlag.put("FR", R.drawable.fr);
    		mapFlag.put("GA", R.drawable.ga);
    		mapFlag.put("GB", R.drawable.gb);
    		mapFlag.put("GD", R.drawable.gd);
    		mapFlag.put("GE", R.drawable.ge);
    		mapFlag.put("GG", R.drawable.gg);
    		mapFlag.put("GH", R.drawable.gh);
    		mapFlag.put("GI", R.drawable.gi);
    		mapFlag.put("GL", R.drawable.gl);
    		mapFlag.put("GM", R.drawable.gm);
    		mapFlag.put("GN", R.drawable.gn);
    		mapFlag.put("GP", R.drawable.gp);
    		mapFlag.put("GQ", R.drawable.gq);
    		mapFlag.put("GR", R.drawable.gr);
    		mapFlag.put("GT", R.drawable.gt);
    		mapFlag.put("GU", R.drawable.gu);
    		mapFlag.put("GW", R.drawable.gw);
    		mapFlag.put("GY", R.drawable.gy);
    		mapFlag.put("HK", R.drawable.hk);
    		mapFlag.put("HN", R.drawable.hn);
    		mapFlag.put("HR", R.drawable.hr);
    		mapFlag.put("HT", R.drawable.ht);
    		mapFlag.put("HU", R.drawable.hu);
    		mapFlag.put("ID", R.drawable.id);
    		mapFlag.put("IE", R.drawable.ie);
    		mapFlag.put("IL", R.drawable.il);
    		mapFlag.put("IM", R.drawable.im);
    		mapFlag.put("IN", R.drawable.in);
    		mapFlag.put("IQ", R.drawable.iq);
    		mapFlag.put("IR", R.drawable.ir);
    		mapFlag.put("IS", R.drawable.is);
    		mapFlag.put("IT", R.drawable.it);
    		mapFlag.put("JE", R.drawable.je);
    		mapFlag.put("JM", R.drawable.jm);
    		mapFlag.put("JO", R.drawable.jo);
    		mapFlag.put("JP", R.drawable.jp);
    		mapFlag.put("KE", R.drawable.ke);
    		mapFlag.put("KG", R.drawable.kg);
    		mapFlag.put("KH", R.drawable.kh);
    		mapFlag.put("KI", R.drawable.ki);
    		mapFlag.put("KM", R.drawable.km);
    		mapFlag.put("KN", R.drawable.kn);
    		mapFlag.put("KP", R.drawable.kp);
    		mapFlag.put("KR", R.drawable.kr);
    		mapFlag.put("KW", R.drawable.kw);
    		mapFlag.put("KY", R.drawable.ky);
    		mapFlag.put("KZ", R.drawable.kz);
    		mapFlag.put("LA", R.drawable.la);
    		mapFlag.put("LB", R.drawable.lb);
    		mapFlag.put("LC", R.drawable.lc);
    		mapFlag.put("LI", R.drawable.li);
    		mapFlag.put("LK", R.drawable.lk);
    		mapFlag.put("LR", R.drawable.lr);
    		mapFlag.put("LS", R.drawable.ls);
    		mapFlag.put("LT", R.drawable.lt);
    		mapFlag.put("LU", R.drawable.lu);
    		mapFlag.put("LV", R.drawable.lv);
    		mapFlag.put("LY", R.drawable.ly);
    		mapFlag.put("MA", R.drawable.ma);
    		mapFlag.put("MC", R.drawable.mc);
    		mapFlag.put("MD", R.drawable.md);
    		mapFlag.put("ME", R.drawable.me);
    		mapFlag.put("MG", R.drawable.mg);
    		mapFlag.put("MH", R.drawable.mh);
    		mapFlag.put("MK", R.drawable.mk);
    		mapFlag.put("ML", R.drawable.ml);
    		mapFlag.put("MM", R.drawable.mm);
    		mapFlag.put("MN", R.drawable.mn);
    		mapFlag.put("MO", R.drawable.mo);
    		mapFlag.put("MQ", R.drawable.mq);
    		mapFlag.put("MR", R.drawable.mr);
    		mapFlag.put("MS", R.drawable.ms);
    		mapFlag.put("MT", R.drawable.mt);
    		mapFlag.put("MU", R.drawable.mu);
    		mapFlag.put("MV", R.drawable.mv);
    		mapFlag.put("MW", R.drawable.mw);
    		mapFlag.put("MX", R.drawable.mx);
    		mapFlag.put("MY", R.drawable.my);
    		mapFlag.put("MZ", R.drawable.mz);
    		mapFlag.put("NA", R.drawable.na);
    		mapFlag.put("NC", R.drawable.nc);
    		mapFlag.put("NE", R.drawable.ne);
    		mapFlag.put("NG", R.drawable.ng);
    		mapFlag.put("NI", R.drawable.ni);
    		mapFlag.put("NL", R.drawable.nl);
    		mapFlag.put("NO", R.drawable.no);
    		mapFlag.put("NP", R.drawable.np);
    		mapFlag.put("NR", R.drawable.nr);
    		mapFlag.put("NZ", R.drawable.nz);
    		mapFlag.put("OM", R.drawable.om);
    		mapFlag.put("PA", R.drawable.pa);
    		mapFlag.put("PE", R.drawable.pe);
    		mapFlag.put("PF", R.drawable.pf);
    		mapFlag.put("PG", R.drawable.pg);
    		mapFlag.put("PH", R.drawable.ph);
    		mapFlag.put("PK", R.drawable.pk);
    		mapFlag.put("PL", R.drawable.pl);
    		mapFlag.put("PR", R.drawable.pr);
    		mapFlag.put("PS", R.drawable.ps);
    		mapFlag.put("PT", R.drawable.pt);
    		mapFlag.put("PW", R.drawable.pw);
    		mapFlag.put("PY", R.drawable.py);
    		mapFlag.put("QA", R.drawable.qa);
    		mapFlag.put("RE", R.drawable.re);
    		mapFlag.put("RO", R.drawable.ro);
    		mapFlag.put("RS", R.drawable.rs);
    		mapFlag.put("RU", R.drawable.ru);
    		mapFlag.put("RW", R.drawable.rw);
    		mapFlag.put("SA", R.drawable.sa);
    		mapFlag.put("SB", R.drawable.sb);
    		mapFlag.put("SC", R.drawable.sc);
    		mapFlag.put("SD", R.drawable.sd);
    		mapFlag.put("SE", R.drawable.se);
    		mapFlag.put("SG", R.drawable.sg);
    		mapFlag.put("SI", R.drawable.si);
    		mapFlag.put("SK", R.drawable.sk);
    		mapFlag.put("SL", R.drawable.sl);
    		mapFlag.put("SM", R.drawable.sm);
    		mapFlag.put("SN", R.drawable.sn);
    		mapFlag.put("SO", R.drawable.so);
    		mapFlag.put("SR", R.drawable.sr);
    		mapFlag.put("ST", R.drawable.st);
    		mapFlag.put("SV", R.drawable.sv);
    		mapFlag.put("SY", R.drawable.sy);
    		mapFlag.put("SZ", R.drawable.sz);
    		mapFlag.put("TC", R.drawable.tc);
    		mapFlag.put("TD", R.drawable.td);
    		mapFlag.put("TG", R.drawable.tg);
    		mapFlag.put("TH", R.drawable.th);
    		mapFlag.put("TJ", R.drawable.tj);
    		mapFlag.put("TL", R.drawable.tl);
    		mapFlag.put("TM", R.drawable.tm);
    		mapFlag.put("TN", R.drawable.tn);
    		mapFlag.put("TO", R.drawable.to);
    		mapFlag.put("TR", R.drawable.tr);
    		mapFlag.put("TT", R.drawable.tt);
    		mapFlag.put("TV", R.drawable.tv);
    		mapFlag.put("TW", R.drawable.tw);
    		mapFlag.put("TZ", R.drawable.tz);
    		mapFlag.put("UA", R.drawable.ua);
    		mapFlag.put("UG", R.drawable.ug);
    		mapFlag.put("US", R.drawable.us);
    		mapFlag.put("UY", R.drawable.uy);
    		mapFlag.put("UZ", R.drawable.uz);
    		mapFlag.put("VA", R.drawable.va);
    		mapFlag.put("VC", R.drawable.vc);
    		mapFlag.put("VE", R.drawable.ve);
    		mapFlag.put("VG", R.drawable.vg);
    		mapFlag.put("VI", R.drawable.vi);
    		mapFlag.put("VN", R.drawable.vn);
    		mapFlag.put("VU", R.drawable.vu);
    		mapFlag.put("WS", R.drawable.ws);
    		mapFlag.put("YE", R.drawable.ye);
    		mapFlag.put("ZA", R.drawable.za);
    		mapFlag.put("ZM", R.drawable.zm);
    		mapFlag.put("ZW", R.drawable.zw);
    		// Server.setIsDivider sets a divider's country_code to "HEADER", so divider rows in
    		// the server list get this drawable instead of a flag.
    		mapFlag.put("HEADER", R.drawable.header);
    	}
    	// The containsKey check comes first because get returns a null Integer for a missing key,
    	// and unboxing that into the int result would throw NullPointerException.
    	if(!mapFlag.containsKey(country_code)) return R.drawable.none_flag;
		return mapFlag.get(country_code);
    }
	/**
	 * @return the connectedServer
	 */
	public Server getConnectedServer() {
		return connectedServer;
	}
	/**
	 * @param connectedServer the connectedServer to set
	 */
	public void setConnectedServer(Server connectedServer) {
		this.connectedServer = connectedServer;
	}
	
    
}
