/*
 * Carries the outcome of a request: a CODE status, optional response text, a cookie and an untyped
 * return object, each replaceable through its setter. Neither constructor sets cookie or ret, and
 * the single-argument one leaves response null.
 */
package com.zenretor.android.agilialib;

public class Result {

	public enum							CODE {SUCCESS, AUTHERROR, ERROR, SESSIONEXPIRED, NODATANETWORK, NOLOCATION,
											  TOOMANYREDIRECTS, IMSIERROR, NOIMSI};
		
	private String              		response=null;
	private String              		cookie=null;
	private CODE              			code=null;
	/**
	 * Untyped, so callers must cast getRet to whatever setRet stored.
	 */
	private Object						ret=null;
	
	public Result(String resp, CODE serverCode){
		response=resp;
		code=serverCode;
	}
	
	public Result (CODE webCode){
		code=webCode;
	}
	
	public String               getResponse (){
		return response; 
	}
	
	public String               getCookie (){
		return cookie; 
	}
	
	public CODE               	getCode (){
		return code; 
	}
	
	public void                 setCode (CODE  c){
		code=c;
	}
	
	public void              	setResponse (String resp) { 
		response=resp;
	}
	
	public void              	setCookie (String cookie) { 
		this.cookie=cookie;
	}
	
	public Object               getRet (){
		return ret; 
	}
	
	public void              	setRet (Object ret) { 
		this.ret=ret;
	}

}
