/*
 * Holds application configuration as flat keys of the form application.module.key in a static map,
 * filled once from a classpath properties file, the files it lists, and optionally a remote config
 * service. getInstance builds the singleton and runs init, which resolves the application name,
 * server address, module list and check interval, loads local properties, and, when name, address
 * and modules are all set, pulls server values and starts a monitor thread. The monitor pulls
 * again every APPLICATION_CONFIGCHECKINTERVAL seconds; each pull that brings values snapshots the
 * old map into original and, after the first pull, passes the new values to registered
 * IConfigNotify listeners.
 */
package cn.melvoza.util;

import cn.melvoza.model.TrafficParam;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述：读取配置文件信息
 */
public class IConfig {
    private static Logger logger=LoggerFactory.getLogger(IConfig.class);

    /**
     * Keys are fully qualified, e.g. defaultapplication.default.db.url; local properties are
     * stored under the application name and the default module.
     */
    private static ConcurrentHashMap<String, String> iconfig=new ConcurrentHashMap<String, String>();
    /**
     * Copy of iconfig taken just before the latest server update was applied, which getDifferent
     * compares against.
     */
    private static ConcurrentHashMap<String, String> original=new ConcurrentHashMap<String, String>();

    /**
     * Copy-on-write so the monitor thread can iterate listeners while other threads register new
     * ones.
     */
    private static List<IConfigNotify> notices=new CopyOnWriteArrayList<IConfigNotify>(); //更新通知列表
    
    public static String APPLICATION_NAME="defaultapplication";
    public static String APPLICATION_CONFIGSVRADDRESS=null;
    public static String APPLICATION_CONFIGMODULES=null;
    public static int APPLICATION_CONFIGCHECKINTERVAL=60; //更新检查间隔，单位秒
    public final static String DEFAULTMODULE="default";
    
    /**
     * Timestamp returned by the server on the last pull and sent back with the next; while it is
     * still 0 a pull counts as the first.
     */
    private static long lastupdate=0;
    
    /**
     * Volatile so threads reading it in getInstance outside the lock see init's completion.
     */
    private static volatile boolean hasinitialed=false; //是否初化化过
    
    private static ConfigMonitor configMonitor=null;
    
    private static IConfig configInstance=null;
    
    public static String propFileName="application.properties";
    
    private IConfig(){}

    /**
     * init runs once, on the first call, and may start the monitor thread before returning. Other
     * threads wait until it has finished.
     */
    public static IConfig getInstance(){
        // Checking hasinitialed as well as the instance means callers skip the lock only once init
        // has fully finished.
        if (configInstance==null || !hasinitialed){
            synchronized(IConfig.class){
                if (configInstance==null){
                    configInstance=new IConfig();
                    configInstance.init();
                }
            }
        }
        return configInstance;
    }
    
    /**
     * Only stops the monitor thread; values already loaded stay in iconfig.
     */
    public void stop(){
        if (configMonitor!=null){
            configMonitor.halt();
        }
    }
    
    public ConcurrentHashMap<String, String> getIconfig() {
        return iconfig;
    }

    /**
     * 增加变更通知处理
     *
     * @param notify 存放变更通知处理的类
     */
    public void addNotify(IConfigNotify notify){
        // Registering an equal listener twice has no effect.
        if (!notices.contains(notify)){
            notices.add(notify);
        }
    }
    /**
     * 获取键在iconfig中的完整键名（应用名.缺省模块名.键）
     *
     * @param key  键值
     * @return 完整键名
     */
    public String getRealKey(String key){
    	return APPLICATION_NAME+"."+DEFAULTMODULE+"."+key;
    }
    /**
     * 获取iconfig中的值（模块名缺省为defaultModule）
     *
     * @param key  需要查询的键值
     * @return 查询到的键值
     */
    public String get(String key){
    	return get(null,null,key);
    }
    
    public String getWithDefault(String key,String defVal){
		String val=get(key);
		if (val==null) return defVal;
		return val;
    }
    
    /**
     * 获取iconfig中的值
     * @param module 模块名
     * @param key 键值
     * @return 查询到的值
     */
    public String get(String module,String key){
    	return get(null,module,key);
    }
    
    /**
     * Missing parts fall back to APPLICATION_NAME and the default module; for example get(null,
     * "db", "url") with the default name reads defaultapplication.db.url.
     */
    public String get(String application,String module,String key){
    	if (key==null) return null;
    	String key1=key;
    	if (module!=null){
    		key1=module+"."+key1;
    	}else{
    		key1=DEFAULTMODULE+"."+key1;
    	}
    	if (application!=null){
    		key1=application+"."+key1;
    	}else{
    		key1=APPLICATION_NAME+"."+key1;
    	}
		return iconfig.get(key1);
    }
    
    /**
     * 根据key获得更新前和更新后的值，如果更新前和更新后的值相等，就返回null
     * @param module 模块名
     * @param key 键值
     * @return 更新前和更新后的值
     */
    public String[] getDifferent(String module,String key){
    	// Unlike get, no application prefix or default module is added here, so key plus optional
    	// module must already form the stored key; values are trimmed before comparing and missing
    	// ones count as empty.
    	if (key==null) return null;
    	String key1=key;
    	if (module!=null){
    		key1=module+"."+key1;
    	}
    	String oldStr=original.get(key1);
    	String newStr=iconfig.get(key1);
    	oldStr=((oldStr==null)?"":oldStr.trim());
    	newStr=((newStr==null)?"":newStr.trim());
    	if (oldStr.equals(newStr)) return null;
    	return new String[]{oldStr,newStr};
    }
    
    /**
     * 返回指定前缀的键值对Map
     *
     * @param module 前缀
     * @return 匹配的键值对Map
     */
    public Map<String,String> getFilterConfig(String module){
    	Map<String,String> m=new HashMap<String, String>();
    	String key=null;
    	String value=null;
    	Iterator<String> it=iconfig.keySet().iterator();
    	
    	// With no prefix n becomes -1 so substring(0) keeps the whole key; otherwise the prefix
    	// and the following dot are cut, e.g. prefix app.default turns app.default.port into port.
    	String prefix=(module==null?"":module.trim());
    	int n=prefix.length(); 
    	if (n==0) n=-1;
    	
        while (it.hasNext()){
            key=it.next();
            value=iconfig.get(key);            
            if (key.startsWith(prefix)){            	
            	m.put(key.substring(n+1),value);
            }
        }

    	return m;
    }
    /**
     * 返回指定前缀的属性值
     *
     * @param module 前缀
     * @return 匹配的属性值
     */
    public Properties getFilterProperties(String module){
    	Properties m=new Properties();
    	String key=null;
    	String value=null;
    	Iterator<String> it=iconfig.keySet().iterator();
    	
    	// A null module uses the application's default-module prefix, and in that case keys
    	// outside the prefix are also copied in full instead of being dropped.
    	String prefix=(module==null?(APPLICATION_NAME+"."+DEFAULTMODULE):module.trim());
    	prefix=prefix.trim();
    	int n=prefix.length();
    	if (n==0) n=-1;
    	
        while (it.hasNext()){
            key=it.next();
            value=iconfig.get(key);            
            if (key.startsWith(prefix)){            	
            	m.put(key.substring(n+1),value);
            }else{
            	if (module==null){
            		m.put(key, value);
            	}
            }
        }

    	return m;
    }
    
    /**
     * Builds application.module with the same fallbacks as get and delegates, so the result holds
     * only keys under that prefix, shortened.
     */
    public Properties getFilterProperties(String application, String module){
    	String prefix="";
    	if (application!=null){
    		prefix+=application;
    	}else{
    		prefix=APPLICATION_NAME;
    	}
    	if (module!=null){
    		prefix+="."+module;
    	}else{
    		prefix+="."+DEFAULTMODULE;
    	}
    	return this.getFilterProperties(prefix);
    }    
    /**
     * 加载配置文件，该配置文件必须放在classes目录下
     *
     * @param fileName 文件名
     * @return properties
     */
    public static Properties loadProperties(String fileName) {
        // A missing resource yields empty Properties, and load errors are logged and also give
        // empty Properties, so callers never receive null.
        InputStream in = null;
        try {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
            Properties p = new Properties();
            if (in != null)
                p.load(in);
            return p;
        } catch (Exception ex) {
        	logger.warn("\u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6:"+fileName+"\u5931\u8d25", ex);
    		return new Properties();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 初始化配置文件，只建把application.properties下的配置文件放入常驻内存中便于访问
     */    
    private synchronized void init(){
    	// Runs at most once; a failure anywhere is logged and still marks the config initialised,
    	// keeping whatever was loaded up to that point.
    	if (hasinitialed) return;
    	try{
    		String propertiesfiles;
    		String[] files;
    		String s;
    		Properties p = loadProperties(propFileName);
    		logger.info("application.properties\u7684\u914d\u7f6e\u5185\u5bb9\uff1a"+p);
    		//Server地址，应用名称，应用模块优先采用系统属性，其次采用application.properties中的配置
    		APPLICATION_CONFIGSVRADDRESS=getSysProperties("jsapplication.config.svr",p);
            // Each setting is looked up in JVM system properties, then environment variables, then
            // the file, and stays null if none defines it.
            APPLICATION_NAME=getSysProperties("jsapplication.name",p);
            APPLICATION_CONFIGMODULES=getSysProperties("jsapplication.config.module",p);
            if (APPLICATION_CONFIGMODULES==null){
            	// Without an explicit module list the application's own default module is
            	// requested, e.g. defaultapplication:default.
            	APPLICATION_CONFIGMODULES=APPLICATION_NAME+":"+DEFAULTMODULE;
            }
            s=getSysProperties("jsapplication.config.checkinterval",p);
            // A non-numeric interval throws here and skips the rest of init through the catch
            // below.
            if (s!=null) APPLICATION_CONFIGCHECKINTERVAL=Integer.parseInt(s);
            
            // Local files are added before server values, so a later pull overwrites any key they
            // share.
            addProperties(p);
            //根据application.properties中的propertiesfiles参数，加载其中的配置文件
            if (p!=null){
                propertiesfiles=p.getProperty("propertiesfiles");
                if (propertiesfiles!=null && propertiesfiles.trim().length()>0){
                    // propertiesfiles is a semicolon-separated list of classpath files; blank
                    // entries are skipped and later files override earlier ones for equal keys.
                    files = propertiesfiles.split(";");
                    if (files!=null && files.length>0){
                        for (int i=0;i<files.length;i++){
                            if (files[i].trim().length()==0) continue;
                            p = loadProperties(files[i].trim());
                            logger.info(files[i]+"\u7684\u914d\u7f6e\u5185\u5bb9\uff1a"+p);
                            addProperties(p);
                        }
                    }
                }
            }

            //必需要有相应的配置项，否则没已办法取得配置信息
            if (APPLICATION_NAME!=null && APPLICATION_CONFIGSVRADDRESS!=null && APPLICATION_CONFIGMODULES!=null){
                // The first pull happens synchronously, so server values are present before
                // getInstance returns.
                loadServerParameters();
                configMonitor=new ConfigMonitor();
                new Thread(configMonitor,"Thread_ConfigMonitor").start(); //启动一个自动更新线程
            }
            
            System.out.println("IConfig load properties:" + iconfig);
        }catch(Exception ex){
        	logger.warn("\u521d\u59cb\u5316\u53c2\u6570\u5931\u8d25",ex);
        }
        hasinitialed=true;
    }
    
    private void addProperties(Properties p){
        if (p==null) return;
        Object key=null;
        String value=null;
        Iterator<Object> it=p.keySet().iterator();
        while (it.hasNext()){
            key=it.next();
            //System.getProperty是JVM的参数会覆盖配置文件中的数值
            value=getSysProperties(key.toString(),null);
            // Environment variables of the same name also win over the file, since
            // getSysProperties checks them right after JVM properties.
            if (value==null){
            	value=p.getProperty(key.toString());
            }
            iconfig.put(APPLICATION_NAME+"."+DEFAULTMODULE+"."+key.toString(), value);
        }        
    }
    
    private String getSysProperties(String key,Properties p){
    	String value=System.getProperty(key);
    	if (value!=null) return value;
    	value=System.getenv(key);
    	if (value!=null) return value;
        if (p!=null) value=p.getProperty(key);    	
    	return value;
    }
    
    /* 存储应用配置信息
     *
     */
    private void update(Map<String,String> map){
    	// An empty map leaves original untouched, so getDifferent keeps reporting the previous
    	// change.
    	if (map==null || map.size()==0) return;
    	// original is replaced as a whole on each update, so it reflects only the state before the
    	// most recent change.
    	original.clear();
    	original.putAll(iconfig); //复制一份旧值
    	
    	Object key=null;
    	Object value=null;
    	Iterator<String> it=map.keySet().iterator();
    	while (it.hasNext()){
    		key=it.next();
    		value=map.get(key);
    		iconfig.put(key.toString(), value.toString());
    	}
    }
    
    private void loadServerParameters(){
        if (APPLICATION_CONFIGMODULES==null) return;
    	try{
    	    // Captured before the request because lastupdate is overwritten from the response
    	    // below.
    	    boolean firstUpdate=lastupdate<1;
    	    TrafficParam param= new TrafficParam();
    	    param.setInvoker(APPLICATION_NAME);
    	    param.setInvokeMode("http");
    	    param.setModule("moduleIconfig");
    	    param.setService("configManageService");
    	    param.setMethod("queryParam");
    	    param.addReqData("appsandmodules", APPLICATION_CONFIGMODULES);
    	    // This is 0 on the first pull and the server's last returned value afterwards.
    	    param.addReqData("lastupdate", lastupdate);
            TrafficParam traffic=HttpClient.send(APPLICATION_CONFIGSVRADDRESS, param);
            
            // A non-success result becomes an exception that the catch below only logs, so current
            // values stay as they are.
            if (traffic.getResult()!=Result.SUCCESS){
            	throw new Exception("\u62c9\u53d6\u670d\u52a1\u5668\u53c2\u6570\u5931\u8d25\uff1a"+traffic.getErrCode()+","+traffic.getErrMsg());
            }
            Object obj=traffic.getRespData().get("lastupdate");
            if (obj!=null) lastupdate=Long.parseLong(obj.toString());
            List<Object> configdata=(List<Object>)traffic.getRespData().get("configdata");
            if (configdata==null || configdata.size()==0) return;
            Map<String,String> map=new HashMap<String,String>();
            Map<Object,Object> item=null;
            String classid=null;
            String subclassid=null;
            String key=null;
            String value=null;
            for (int i=0;i<configdata.size();i++){
            	item=(Map<Object,Object>)configdata.get(i);
            	classid=SqlUtil.getString(item,"C_CLASS",true);
            	subclassid=SqlUtil.getString(item,"C_SUBCLASS",true);
            	key=SqlUtil.getString(item,"C_ITEM",true);
                            
                //系统属性或环境变量中已经存在的配置项，服务器中的属性将被忽略
                if (getSysProperties(key,null)==null){
                	value=SqlUtil.getString(item,"C_VALUE",true);
                	// Server items are stored as C_CLASS.C_SUBCLASS.C_ITEM, e.g. class app,
                	// subclass default and item port give app.default.port, the same shape get
                	// builds.
                	map.put(classid+"."+subclassid+"."+key, value);
                }
            }
            
            if (map.size()>0){
            	// During init's own first pull this re-enters locks the same thread already holds
            	// and gets back the instance being initialised.
            	IConfig.getInstance().update(map);
            	// Listeners hear only about later pulls and receive just the values pulled this
            	// time, not the whole config.
            	if (!firstUpdate){
            		logger.info("\u670d\u52a1\u5668\u6709\u66f4\u65b0\u6570\u636e\uff1a"+map);
            		for (int i=0;i<notices.size();i++){
            			notices.get(i).handleNotify(map);
            		}
            	}
            }
            if (firstUpdate){
            	logger.info("\u4eceiconfig\u670d\u52a1\u5668\u62c9\u4e0b\u7684\u53c2\u6570\u4e3a\uff1a"+map);
            }
    	}catch(Exception ex){
    		logger.warn("\u62c9\u53d6\u670d\u52a1\u5668\u53c2\u6570\u5931\u8d25",ex);
    	}
    }
    
    //自动更新配置参数的线程
    private class ConfigMonitor extends BaseThread{
    	/**
    	 * Counts one-second ticks between server polls.
    	 */
    	private int counter=0;
    	protected void prepareWorker() throws Exception{
    	    logger.info("iconfig\u81ea\u52a8\u66f4\u65b0\u7ebf\u7a0b\u542f\u52a8");	
    	}
		protected void releaseWorker() throws Exception{
			logger.info("iconfig\u81ea\u52a8\u66f4\u65b0\u7ebf\u7a0b\u505c\u6b62");	
		}
    	protected void work() throws Exception{
    		counter++;
	    	// With the default interval of 60, calls 1 to 59 each sleep a second and the 60th
	    	// pulls, so polls run about 59 seconds apart plus pull time.
	    	if (counter<APPLICATION_CONFIGCHECKINTERVAL){
	    		sleep(1000); //1秒后再检查是否需要更新
	    		return;
	    	}	
	    	counter=0; //重新计数
	    	IConfig.getInstance().loadServerParameters();    		
    	}
    	protected void handleError(Throwable t) {
    		logger.warn("",t);	
    	}
		protected boolean isCondition() {
			return true;
		}
	}
}
