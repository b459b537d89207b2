/*
 * Calls an HTTP API in two steps through one shared client instance. GetApi first sends the user
 * id and api key as a GET query to /api/getBtzhDocApi; request_GetToken returns the body and
 * copies any x-b3 trace headers into that same key map. If the JSON body's success field reads
 * true, the token from data.token is used for a GET (parameters in the query) or a POST
 * (parameters as a form body). Each of these is signed through sortMap and getMd532 and carries
 * the trace headers onward. Otherwise the token body itself is returned, and createInstance must
 * run before any call to set the address and credentials.
 */
package com.ixvabex.hbzzapi;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * api客户端：先获取token，再带签名请求接口
 */
public class HbzzApi {
    private String userId;
    private String apiKey;
    private String apiAddress;
    /**
     * The only instance, created by the static block; createInstance overwrites its fields in
     * place, so every holder of the instance sees the last address and credentials set.
     */
    private static HbzzApi api = null;
    
    static 
    {
        if (api == null) 
            api = new HbzzApi();
    }    
    
    public enum HttpMethod
    {
        GET,
        POST
    }

    private HbzzApi() {
    	
    }

    /**
     * Sets the shared instance's fields rather than building a new object, so two configurations
     * can't be held at once. Until it has run, apiAddress is null and the token URL
     * "null/api/getBtzhDocApi" has no protocol, so new URL throws.
     */
    public static HbzzApi createInstance(String apiAddress, String userId, String apiKey)
    {
    	api.userId = userId;
    	api.apiKey = apiKey;
    	api.apiAddress = apiAddress;
        return api;                 
    }
    /**
     * 请求Api
     * @param api 操作方法，详见接口文档
     * @param method 请求类型,请参照接口文档
     * @param param 参数集，请参照接口文档
     * @return 返回值
     */
    public byte[] GetApi(String api, HttpMethod method, Map<String, String> param) throws Exception
    {        
        try {
            Map<String,String> paramToken=new HashMap<String,String>();
            // These two keys form the token request's query; request_GetToken then adds the trace
            // headers to this same map, which the signed request reads back.
            paramToken.put("userid",userId);
            paramToken.put("apikey",apiKey);
        	String tokenResult= request_GetToken(apiAddress+"/api/getBtzhDocApi",paramToken);
        	JSONObject tokenObj=JSONObject.parseObject(tokenResult);
        	// parseBoolean is true only for "true" in any letter case; a missing or other value
        	// falls to the else branch, which hands the token response back unchanged as bytes.
        	boolean success=Boolean.parseBoolean(tokenObj.getString("success"));
        	if(success)
        	{
        		String token=tokenObj.getJSONObject("data").getString("token");
                // Any method other than POST, null included, takes the GET path.
                if (method==HttpMethod.POST)
                {
                    return request_Post(apiAddress + api, token, param, paramToken).getBytes("utf-8") ;                     
                }
                else
                {
                    String resultGet = request_Get(apiAddress + api, token, param, paramToken);
					paramToken.remove("x-b3-traceid");
					paramToken.remove("x-b3-spanid");
					paramToken.remove("x-b3-parentspanid"); 
                    return resultGet.getBytes("utf-8") ;                    
                }
        	}
        	else
        		return tokenResult.getBytes("utf-8") ;                    
            
        } catch (Exception e) {
        	throw e;
        }
        
    }
    
    //只请求tooken
    private String request_GetToken(String url,Map<String, String> param) throws Exception
    {

        // The query is built here, before the trace keys are added below, so they never appear in
        // it; from GetApi the map always holds userid and apikey, so a query is always appended.
        Map<String, String> map = sortMap(param);
        
        String result = "";
        BufferedReader in = null;
        try {
            String urlNameString = url + ((param.size() > 0) ? ("?" + map.get("params")) : "");
            URL realUrl = new URL(urlNameString);                
            HttpURLConnection connection = (HttpURLConnection)realUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setRequestProperty("userid", this.userId);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("user-agent", "JAVA");
            connection.connect();
            // Any status other than 200 returns its error body, or its body when it is no error, as
            // the result instead of throwing.
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
				result=new String(toByteArray(connection.getInputStream()),"UTF-8");	
				String traceid=connection.getHeaderField("x-b3-traceid");
				String spanid=connection.getHeaderField("x-b3-spanid");
				String parentspanid=connection.getHeaderField("x-b3-parentspanid");
				System.out.println("traceid："+traceid+",spanid:"+spanid+",parentspanid:"+parentspanid);
                // getHeaderField gives null for a header the response lacks, and the key is still
                // stored with that null, so the containsKey checks in the signed requests still
                // find it.
                param.put("x-b3-traceid",traceid);
                param.put("x-b3-spanid",spanid);
                param.put("x-b3-parentspanid",parentspanid);                
            }
            else
            {
                result=new String(toByteArray(connection.getErrorStream()!=null?connection.getErrorStream():connection.getInputStream()),"UTF-8");
                
			}    
        } catch (Exception e) {
        	throw e;
		}
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }             
        return result;        
    }
    
    //Get请求
    private String request_Get(String url, String token, Map<String, String> param,Map<String, String> paramToken) throws Exception
    
	{
			boolean isUser = false;
			// __isuser is a flag, not a parameter: it is removed from the caller's map before
			// signing, so it is neither sent nor signed and only sets the "user" header.
			if (param.containsKey("__isuser"))
			{
				isUser = true;
				param.remove("__isuser");						
			} 
		
			Map<String, String> map = sortMap(param);
			
			String result = "";
			BufferedReader in = null;
			try {
					// param.size() is read after the flag removal, so a map holding only __isuser
					// gets no query string, while the signature is then taken over "{}".
					String urlNameString = url + ((param.size() > 0) ? ("?" + map.get("params")) : "");
					URL realUrl = new URL(urlNameString);
					HttpURLConnection connection = (HttpURLConnection)realUrl.openConnection();
					connection.setConnectTimeout(30000);
					connection.setRequestProperty("userid", this.userId);
					// With no token, the request goes out without token, sig or user headers.
					if (token != null && !token.equals(""))
					{
						// The signature is the MD5 of the sorted "{k=v&...}" string, then "@",
						// then the api key. The server must build the same string, so key order
						// and the decoded values must match the query exactly.
						String sig = getMd532(map.get("__queryString") + "@" + this.apiKey);
						connection.setRequestProperty("token", token);
						connection.setRequestProperty("sig", sig);						
						if (isUser) connection.setRequestProperty("user", "user");
					}          

					connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("user-agent", "JAVA");
					
					// Forwards the trace ids taken from the token response, so the token call and
					// this call carry the same trace values.
					if(paramToken.containsKey("x-b3-traceid"))
						connection.setRequestProperty("x-b3-traceid",paramToken.get("x-b3-traceid"));
					if(paramToken.containsKey("x-b3-spanid"))
						connection.setRequestProperty("x-b3-spanid",paramToken.get("x-b3-spanid"));
					if(paramToken.containsKey("x-b3-parentspanid"))
						connection.setRequestProperty("x-b3-parentspanid",paramToken.get("x-b3-parentspanid"));		
					
					connection.connect();
					 if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
						result=new String(toByteArray(connection.getInputStream()),"UTF-8");						
					}
					else
					{
						result=new String(toByteArray(connection.getErrorStream()!=null?connection.getErrorStream():connection.getInputStream()),"UTF-8");
						
					}     
			} catch (Exception e) {
				System.out.println("发送GET请求出现异常！" + e);
				throw e;
			}
				// 使用finally块来关闭输入流
			finally {
				try 
				{
					if (in != null) 
					{
							in.close();
					}
				} 
				catch (Exception e2) 
				{
					e2.printStackTrace();
				}
			}             
			return result;
		}



    
    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        // read returns -1 only at end of stream; each pass copies just the n bytes filled, so a
        // short read adds no stale buffer bytes.
        while (-1 != (n = input.read(buffer))) {         
            output.write(buffer, 0,n);
        }     
        return  output.toByteArray();
    }
    
	private String request_Post(String url,String token, Map<String, String> param,Map<String, String> paramToken) throws Exception

	{
		boolean isUser = false;
		if (param.containsKey("__isuser"))
		{
			isUser = true;
			param.remove("__isuser");						
		} 

		Map<String, String> map = sortMap(param);
		// Signs the same sorted string as the GET path; the signature covers the unencoded values
		// while the body written below carries them URL-encoded.
		String sig = getMd532(map.get("__queryString") + "@" + apiKey);
		
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try 
		{
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			HttpURLConnection conn = (HttpURLConnection)realUrl.openConnection();
			conn.setConnectTimeout(30000);
			// 设置通用的请求属性
			conn.setRequestProperty("userid", userId);
			// Unlike request_Get, the token header is set here without checking for null or empty.
			conn.setRequestProperty("token", token);
			if (isUser) conn.setRequestProperty("user", "user");                 
			conn.setRequestProperty("sig", sig);
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("user-agent", "JAVA");

			if(paramToken.containsKey("x-b3-traceid"))
				conn.setRequestProperty("x-b3-traceid",paramToken.get("x-b3-traceid"));
			if(paramToken.containsKey("x-b3-spanid"))
				conn.setRequestProperty("x-b3-spanid",paramToken.get("x-b3-spanid"));
			if(paramToken.containsKey("x-b3-parentspanid"))
				conn.setRequestProperty("x-b3-parentspanid",paramToken.get("x-b3-parentspanid"));			
			
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			// 发送请求参数
			out.print(map.get("params"));            
			// flush输出流的缓冲
			out.flush();
			// getResponseCode sends the written body and waits for the reply; a non-200 status
			// yields the error body as text rather than an exception.
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){

				result=new String(toByteArray(conn.getInputStream()),"UTF-8");
			}
			else
			{
				System.out.println( conn.getResponseCode());
				result=new String(toByteArray(conn.getErrorStream()!=null?conn.getErrorStream():conn.getInputStream()),"UTF-8");
			}      
			    
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			throw e;
		}
		// 使用finally块来关闭输出流、输入流
		finally 
		{
			try 
			{
				if (out != null) 
				{
					out.close();
				}
				if (in != null) 
				{
					in.close();
				}
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}     
		return result;
	}
    
	private String getMd532(String inStr) {

        try {
			// Produces 32 lowercase hex characters from the 16-byte MD5 digest; any exception is
			// printed and gives "", which then goes out as the sig header.
			MessageDigest alg=MessageDigest.getInstance("MD5");
			alg.update(inStr.getBytes("UTF-8"));
            return byteArrayToHex(alg.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        
    }


	private String byteArrayToHex(byte[] byteArray) {
		// 首先初始化一个字符数组，用来存放每个16进制字符
		 char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9', 'a', 'b', 'c', 'd', 'e','f' };
		// new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
		char[] resultCharArray =new char[byteArray.length * 2];
		// 遍历字节数组，通过位运算，转换成字符放到字符数组中去
		int index = 0;
		for (byte b : byteArray) {
			// b is sign-extended to int, but masking with 0xf after the shift keeps only the high
			// nibble: byte 0xAB (-85) becomes 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and & 0xf gives
			// 0xA, so 'a'; the next line gives 'b'.
			resultCharArray[index++] = hexDigits[b>>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b& 0xf];
		}
		// 字符数组组合成字符串返回
		return new String(resultCharArray);
		}


    /**
     * Sorts the parameters and builds the query string and the signing string. The caller's map
     * is left untouched; an empty one gives a new map with "__queryString"="{}" and "params"="".
     * Example: {b=2, a=1} gives params "a=1&b=2" and __queryString "{a=1&b=2}". Keys and values
     * in params are URL-encoded as UTF-8; __queryString holds them as they are.
     */
    private Map<String, String> sortMap(Map<String, String> map){

        if (map.isEmpty()) {
            map = new HashMap<String,String>();
            map.put("__queryString","{}");
            map.put("params","");
            return map;
        }  
        
        // String.compareTo orders by UTF-16 code unit, so uppercase sorts before lowercase: keys
        // "b", "A", "a" come out as A, a, b. A null key makes this comparator throw when TreeMap
        // inserts it.
        Map<String,String> sortMap = new TreeMap<String,String>(new Comparator<String>() {
            public int compare(String str1, String str2) {
            	return str1.compareTo(str2);
            }
        });
        sortMap.putAll(map);
        
        String queryString="";        
        String params="";
        String value = null;
        for (String key : sortMap.keySet())
        {        
                   
            value = sortMap.get(key);
            queryString += key + "=" + value + "&";
            // URLEncoder turns a space into "+", so "a b" is sent as "a+b" while the signing
            // string keeps "a b"; a null value becomes the text "null" in both strings.
            params += URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8) + "&";
        }
        // Drops the trailing "&"; the map is non-empty here, so at least one pair was written and
        // the string is never empty.
        queryString=queryString.substring(0,queryString.length() -1);
        params=params.substring(0,params.length() -1);
        // The two result keys go into the same map as the sorted parameters, so a caller key named
        // "__queryString" or "params" is replaced.
        sortMap.put("__queryString","{" + queryString + "}");
        sortMap.put("params",params);
        return sortMap;
     } 
    
  }
