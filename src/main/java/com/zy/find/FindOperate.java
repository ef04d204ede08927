/*
 * Manages BLE scanning and GATT links to at most seven devices in one process-wide singleton
 * driven by local broadcasts. Requests received by mReceive become MankoCommand entries in
 * mkCommands, and doNextCommand runs them one at a time; each slot's BluetoothGattCallback clears
 * the busy mark and calls doNextCommand again when an operation ends. Results, scan hits and
 * connection changes go out as local broadcasts, and SaveSetting keeps each device's name, status
 * and battery. Per-slot timers drive connect timeouts, retries and RSSI polling. Callers use
 * getInstance, then initMankoOperate once, then close.
 */
package com.zy.find;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds all per-process BLE state: the slot array, the command queue, the scan flag and the
 * delayed-alert timers. Its methods run on the main thread (receivers, mHandler), on
 * java.util.Timer threads and on GATT callback threads, which is why the queue methods are
 * synchronized on this instance.
 */
public class FindOperate {

	public final static String TAG = FindOperate.class.getSimpleName();
	/**
	 * Connect timeout in milliseconds read by getTimeoutValue; a slot that has not connected this
	 * long after connectGatt is closed and retried.
	 */
	public static final int TIME_CONNECT_OUT = 15 * 1000;  // 设备连接超时时间
	/**
	 * Delay in milliseconds between a connected device dropping and the lost alert, as returned by
	 * getNoticeDelayTime outside the manufacturer special case.
	 */
	public static final int TIME_LOST_ALERT = 20 *1000;  // 设备丢失提醒
	
	/**
	 * Set by init and lowered by isSupport(); false when the phone lacks the BLE feature or an
	 * adapter, which makes scanning and connecting return early.
	 */
	private boolean isSupport = true;
	/**
	 * True from the start of a scan until a stop request or the 60 second auto-stop; every scan
	 * start checks it under mLock, and the legacy scan callback drops results once it is false.
	 */
	private boolean isScanning = false;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Runtime link states kept in each slot's mConnectionState. They are separate from the status
	 * stored through SaveSetting, where this class writes 1 on connect, 0 on disconnect and -1 on
	 * unbind.
	 */
	private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 1;
     
    /**
     * Static lock shared by getInstance and every scan-start check (receiver, handler message
     * 9997, checkBeforeConnect), so two of those paths cannot both see isScanning false and start
     * two scans.
     */
    private static final Object mLock = new Object();
    private static FindOperate mInstance = null;
      
    /**
     * Size of the slot array; connect refuses a new device once every one of these slots holds
     * both an address and a link.
     */
    public static final int MANKOU_MAX_COUNT = 7; //最大可同时连接设备数
     
    /**
     * One BluetoothGattClass per possible device; a slot counts as free when its address or its
     * link is null. init fills every entry only when BLE is supported, and releaseGattClass sets
     * every entry to null, so loops that dereference entries without a null check depend on init
     * having filled this instance.
     */
    private BluetoothGattClass[] mBluetoothGattClass = new BluetoothGattClass[MANKOU_MAX_COUNT];
    
    /**
     * Private so that getInstance is the only way to build the object; init runs here, so support
     * detection happens once per instance.
     */
    private FindOperate(Context context) {
        mContext = context;
        init();
    }
    
    /* 此对象是单例模式 */
    public static FindOperate getInstance(Context context) {
        // The context given on the first call is kept for the life of the instance; contexts
        // passed later are ignored until close clears mInstance and the next call builds a fresh
        // object.
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new FindOperate(context);
            }
        }
        return mInstance;
    }
    
    /**
     * When true, writeLog appends connection events to a file through WriteLogFile; otherwise
     * those events reach only logcat, and only when isDebug is set.
     */
    private boolean isWriteLog = false;    
    /**
     * 设置是否写入日志文件
     */    
	public void setWriteLogFile(boolean write){
		isWriteLog = write;
	}
    
	/**
	 * Sets isSupport and, only when both the BLE feature and an adapter exist, allocates the seven
	 * slots in the disconnected state. The feature check runs first, so a phone without BLE
	 * returns before the adapter is examined and the slot array keeps null entries.
	 */
	private void init() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.isSupport = false;
			Log.e(TAG, "当前设备不支持BLE!");
			return;
		}
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			this.isSupport = false;
			Log.e(TAG, "当前设备不支持蓝牙");
			return;
		}
		for(int i = 0; i < MANKOU_MAX_COUNT; i++) {
			mBluetoothGattClass[i] = new BluetoothGattClass();
			mBluetoothGattClass[i].mConnectionState = STATE_DISCONNECTED;
			mBluetoothGattClass[i].mDevice = null;
		}
		this.isSupport = true;
	}
    
	   /**
	    * Dispatches the request actions registered in initMankoOperate. Connect, battery, read and
	    * write requests only queue commands and then call doNextCommand; scan, remove, close and
	    * connection-priority requests act at once. A read, write or priority request for an
	    * address with no live link is dropped without any reply broadcast.
	    */
	   private BroadcastReceiver mReceive = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {	 
               final String action =  intent.getAction();  
               // The isScanning test runs under mLock so that a start request arriving while a
               // scan runs does not start a second one.
               if(FindUtils.REQUEST_SCAN_START.equals(action)) {
            	   synchronized(mLock) {
            		  if(!isScanning)
            			   scanLeDevice(true);
            	   }			   
               } else if (FindUtils.REQUEST_SCAN_STOP.equals(action)) {
            	   scanLeDevice(false);
               } else if (FindUtils.REQUEST_MANKO_CONNECT.equals(action)) {
            	   // The command carries no slot, so doNextCommand routes it to connect, which
            	   // picks a free slot; version defaults to 1 when the extra is missing.
            	   String address = intent.getStringExtra("address");
            	   int version = intent.getIntExtra("version", 1);
            	   addCommand(MankoCommand.CMD_CONNECT, address, null, version);
            	   doNextCommand();
               } else if (FindUtils.REQUEST_MANKO_BATTERY.equals(action)) {
            	   // Queues one battery read per slot that has a live link. The loop stops at the
            	   // first null entry, which happens when the slot array was never filled or was
            	   // released by close.
            	   for(int i = 0; i < MANKOU_MAX_COUNT; i++) {
            		   if(mBluetoothGattClass[i] == null) break;
            		   if(mBluetoothGattClass[i].mBluetoothGatt != null)
            			   addCommand(MankoCommand.CMD_GET_BATTERY, mBluetoothGattClass[i].mBluetoothDeviceAddress, mBluetoothGattClass[i]);
            	   }
            	   doNextCommand();
            	  
               } else if (FindUtils.REQUEST_MANKO_REMOVE.equals(action)) {
            	   try {
                	   String address = intent.getStringExtra("address");
                	   // Removes the device completely: its link is closed and its stored record
                	   // deleted, unlike the close request below, which keeps the record marked
                	   // -1.
                	   removeConnect(address);
                   } catch(Exception e) {
       				 e.printStackTrace();
                   }
               	  
               } else if (FindUtils.REQUEST_MANKO_CLOSE.equals(action)) {
            	   try {
                	   String address = intent.getStringExtra("address");
                	   String name = intent.getStringExtra("name");
                	   // unbindManko keeps the record with status -1, so connectMankou skips it at
                	   // the next start or Bluetooth power-on.
                	   unbindManko(address, name);
                   } catch(Exception e) {
       				 e.printStackTrace();
                   }
               	  
               } else if (FindUtils.REQUEST_MANKO_READ.equals(action)) {
            	   try {
            		   String address = intent.getStringExtra("address");
            		   // The service and characteristic UUIDs come as Serializable extras. Only
            		   // the first slot whose address equals the extra exactly and that has a live
            		   // link gets the command, and the receiver returns right after queueing it.
            		   UUID suuid = (UUID) intent.getSerializableExtra("service_uuid");
            		   UUID cuuid = (UUID) intent.getSerializableExtra("chari_uuid");
            		   
            		   if(!TextUtils.isEmpty(address)) {
            			   for (int i = 0; i < MANKOU_MAX_COUNT; i++) {
            				   if(mBluetoothGattClass == null) break;
            				   if (mBluetoothGattClass[i].mBluetoothGatt != null  ) {
            					   if(address.equals(mBluetoothGattClass[i].mBluetoothDeviceAddress)) {
            							addCommand(MankoCommand.CMD_READ_DATA, mBluetoothGattClass[i].mBluetoothDeviceAddress, 
            									mBluetoothGattClass[i], suuid, cuuid, null);
            							doNextCommand();
         								return;
         							}								
            					}
            				}
            		   }
                   } catch(Exception e) {
       				 e.printStackTrace();
                   }
               	  
               } else if (FindUtils.REQUEST_MANKO_WRITE.equals(action)) {
            	   try {
            		   String address = intent.getStringExtra("address");
            		   UUID suuid = (UUID) intent.getSerializableExtra("service_uuid");
            		   UUID cuuid = (UUID) intent.getSerializableExtra("chari_uuid");
            		   // Same matching as a read; the byte array travels inside the command and is
            		   // written only when the queue reaches it.
            		   byte[] value = intent.getByteArrayExtra("value");
            		   if(!TextUtils.isEmpty(address)) {
            			   for (int i = 0; i < MANKOU_MAX_COUNT; i++) {
            				   if(mBluetoothGattClass == null) break;
            				   if (mBluetoothGattClass[i].mBluetoothGatt != null  ) {
            					   if(address.equals(mBluetoothGattClass[i].mBluetoothDeviceAddress)) {
            							addCommand(MankoCommand.CMD_WRITE_DATA, mBluetoothGattClass[i].mBluetoothDeviceAddress, 
            									mBluetoothGattClass[i], suuid, cuuid, value);
            							doNextCommand();
         								return;
         							}								
            					}
            				}
            		   }
                   } catch(Exception e) {
       				 e.printStackTrace();
     			 }
           	  
            } else if (FindUtils.REQUEST_CONNECTION_PRIORITY.equals(action)) {
         	   try {
         		   String address = intent.getStringExtra("address");
         		   // The level comes from the extra key "leve"; when it is absent the default 0
         		   // selects the balanced priority.
         		   int level = intent.getIntExtra("leve", 0);
         		   if(!TextUtils.isEmpty(address)) {
         			   for (int i = 0; i < MANKOU_MAX_COUNT; i++) {
         				   if(mBluetoothGattClass == null) break;
         				   if (mBluetoothGattClass[i].mBluetoothGatt != null  ) {
         					   if(address.equals(mBluetoothGattClass[i].mBluetoothDeviceAddress)) {
         						   setGattConnectionPriority(mBluetoothGattClass[i], level);
         						   return;
      							}								
         					}
         				}
         		   }
                } catch(Exception e) {
    				 e.printStackTrace();
  			 }
           	  
         }
           }   
	   };
	   
		/**
		 * Registers both receivers and starts the first connections; a second call only logs and
		 * returns. If any device is stored, a scan starts after 1 second, and every stored device
		 * not marked -1 is queued for connection with its status reset first. The queue itself
		 * first runs 3 seconds later through message 9998.
		 */
		public void initMankoOperate(){
			if(isInit) {
				Log.e(TAG, "MankoOperate was already initialized , can't initialize again!");
				return;
			}
			Log.i(TAG, "设备功能初始化");
			IntentFilter mfilter = new IntentFilter();
			mfilter.addAction(FindUtils.REQUEST_SCAN_START);
			mfilter.addAction(FindUtils.REQUEST_SCAN_STOP);
			mfilter.addAction(FindUtils.REQUEST_MANKO_CONNECT);
			mfilter.addAction(FindUtils.REQUEST_MANKO_READ);
			mfilter.addAction(FindUtils.REQUEST_MANKO_WRITE);
			mfilter.addAction(FindUtils.REQUEST_MANKO_BATTERY);
			mfilter.addAction(FindUtils.REQUEST_MANKO_REMOVE);
			mfilter.addAction(FindUtils.REQUEST_MANKO_CLOSE);
			mfilter.addAction(FindUtils.REQUEST_CONNECTION_PRIORITY);
			
			// Request actions are delivered within this process only through
			// LocalBroadcastManager, while the adapter on/off action below is a system broadcast
			// registered on the context.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceive, mfilter);
			
			
			// 监听蓝牙开关状态
			IntentFilter bfilter = new IntentFilter();
			bfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(mBluetoothReceiver, bfilter);
			if(SaveSetting.getInstance(mContext).hasMankouBonded()) {
				// 9997: 开始扫描
				mHandler.sendEmptyMessageDelayed(9997, 1000);
			}
			connectMankou(true);
			// 9998: 执行下一条命令
			mHandler.sendEmptyMessageDelayed(9998, 3000);
			isInit = true;
		}
		
		/* 蓝牙开关状态监听 */
		private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
       		// Follows the adapter switch. When it turns off, every slot is emptied but stored
       		// devices are kept; when it turns back on, the same delayed scan, connect queueing and
       		// delayed queue start as in initMankoOperate run again. The state is read from the
       		// default adapter, not from the intent extras.
       		@Override
       		public void onReceive(Context context, Intent intent) {
       			System.out.print("onReceive");
       			final String action = intent.getAction();
       			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
       				try {
       					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    					if(!adapter.isEnabled()) {
    						releaseGattData();
    					} else {
    						if(SaveSetting.getInstance(mContext).hasMankouBonded()) {
    							mHandler.sendEmptyMessageDelayed(9997, 1000);
    						}
    						connectMankou(true);
    						mHandler.sendEmptyMessageDelayed(9998, 3000);
       					}
       				} catch(Exception e) {
       					e.printStackTrace();
       				}
       			}
       		}
	    };
    
	   /**
	 	 * 获取当前设备是否支持本功能
	 	 */
	    public boolean isSupport() {
	    	   // Re-checks the adapter on each call, so the flag turns false if mBluetoothAdapter
	    	   // is null even after init reported support; nothing here turns it true again.
	    	   if(mBluetoothAdapter == null) {
	    		   this.isSupport = false;
	    	   }
	           return this.isSupport;
	    }
	    
	    /**
	     * Undoes initMankoOperate: both receivers are unregistered, a running scan is stopped and
	     * every slot is released. Clearing mInstance makes the next getInstance build a new object
	     * whose isInit starts false; this object keeps isInit true and a slot array full of nulls.
	     */
	    public void close(){
	    	if(!isInit) {
				Log.e(TAG, "This MankoOperate has not been initialized!");
				return;
			}
			if(null != mReceive){
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceive);
			}
			if(null != mBluetoothReceiver) {
				mContext.unregisterReceiver(mBluetoothReceiver);
			}
			if(isScanning)
				scanLeDevice(false);
			releaseGattClass();
			mInstance = null;
		}

		/**
		 * @param connectAll 是否重置所有设备的状态后重新连接
		 * 为所有未解绑的设备添加连接命令。
		 */
		private void connectMankou(boolean connectAll) {
			// Queues a CMD_CONNECT with no slot for each stored device whose status is not -1, so
			// doNextCommand sends each to connect, which picks a free slot. With connectAll true
			// the stored statuses are reset through SaveSetting before the list is read. Each
			// entry is handled in its own try so one bad record does not stop the rest.
			if(connectAll) { // 重连所有蓝牙设备
				SaveSetting.getInstance(mContext).resetMankouStatus();
			} 
			List<FindDevice> devices = SaveSetting.getInstance(mContext).getMankoList();
			if(devices == null || devices.size() <= 0) {//未绑定设备
				return;
			}
			
			for(int i = 0; i < devices.size(); i++) {
				try {
					FindDevice md = devices.get(i);
					int status = md.status;
					if(status == -1) continue;
					String address = md.address;
					addCommand(MankoCommand.CMD_CONNECT, address, null, md.version);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/* 通过Handler 做各种延迟处理 */
		private Handler mHandler = new Handler() {
	        // Built with the no-argument constructor, so it is bound to the Looper of the thread
	        // that creates the singleton. Message 9997 starts a scan if none runs and 9998 runs
	        // the next queued command; the scan auto-stop runnables are posted here too.
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 9997:
	                	synchronized(mLock) {
		            		  if(!isScanning)
		            			   scanLeDevice(true);
		            	}
	                    break;
	                case 9998:
	                	doNextCommand();
	                    break;
	            }
	        }
	    };

    /**
     * Length of one scan window in milliseconds: each started scan posts a runnable that ends it
     * after 60 seconds and broadcasts ACTION_SCAN_OVER.
     */
    private static final long SCAN_TIME = 60*1000;
    /**
     * @param enable
     * 启动或停止扫描设备
     */
    private void scanLeDevice(boolean enable) {
    	// Chooses the ScanCallback-based scanner on Lollipop and later and the older
    	// LeScanCallback API before that. Any exception is printed and swallowed, so a scan call
    	// that throws sends only the broadcasts issued before the throw.
    	try {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        			scanLe_L(enable);
        		} else {
        			scanLe(enable);
        		}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    }
    
    
    /**
     * Scanning for API levels before Lollipop. If the adapter is off it asks to switch it on
     * first; an exception there broadcasts ACTION_SCAN_START_FAIL and stops. Starting sets
     * isScanning before the callback is registered so early results are not dropped, and the stop
     * branch broadcasts ACTION_SCAN_OVER even when stopLeScan throws.
     */
    @SuppressWarnings("deprecation")
	private void scanLe(boolean enable) {
		if (!isSupport()) {
			return;
		}
		try {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(FindUtils.ACTION_SCAN_START_FAIL);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return;
		}
		if (enable) {
			this.isScanning = true;
			log("开启设备扫描 …… ");
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// Auto-stop after SCAN_TIME; it passes the same cached callback so the
					// platform can match the running scan.
					isScanning = false;
					try {
						mBluetoothAdapter.stopLeScan(getLeScanCallback());
					} catch(Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(FindUtils.ACTION_SCAN_OVER);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			}, SCAN_TIME);
			// The boolean from startLeScan decides whether ACTION_SCAN_START or
			// ACTION_SCAN_START_FAIL is broadcast; isScanning stays true either way until a stop.
			boolean ischeck = mBluetoothAdapter.startLeScan(getLeScanCallback());
			log("BLE 设备扫描开启 ====" + (ischeck ? "成功" : "失败"));
			if (ischeck) {
				Intent intent = new Intent(FindUtils.ACTION_SCAN_START);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			} else {
				Intent intent = new Intent(FindUtils.ACTION_SCAN_START_FAIL);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		} else {
			this.isScanning = false;
			try {
				mBluetoothAdapter.stopLeScan(getLeScanCallback());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(FindUtils.ACTION_SCAN_OVER);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}

	/**
	 * Builds the legacy callback once and caches it in mScanCallback, because stopLeScan must
	 * receive the same object that startLeScan got. Below API 18 it returns null.
	 */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback getLeScanCallback() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				if (mScanCallback == null) {
					mScanCallback = new BluetoothAdapter.LeScanCallback() {
						@Override
						public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
							// Results delivered after isScanning turns false are ignored,
							// including any that still arrive between a stop and the platform
							// honouring it.
							if (isScanning) {
								onManKouScaned(device, rssi, scanRecord);
							}
						}
					};
				}
				return mScanCallback;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	
	private BluetoothAdapter.LeScanCallback mScanCallback = null;
    
    /**
     * Reports a scan hit only when the advertised name starts with "MLE"; devices without a name
     * are skipped. The address is upper-cased, and the raw scan record is decoded into a String
     * with the platform default charset, so the record extra carries text built from those bytes
     * rather than the byte array.
     */
    private void onManKouScaned(final BluetoothDevice device,
            int rssi, byte[] scanRecord ) {
    	if(device == null) return;
    	String address = device.getAddress();
        if(TextUtils.isEmpty(address)) return;
        String name = device.getName();
        String scanReStr = new String(scanRecord);
        address = address.toUpperCase();
        if(!TextUtils.isEmpty(name) && name.startsWith("MLE")) {
           	Intent intent = new Intent(FindUtils.ACTION_SCANED_MANKOU);
        	intent.putExtra("address", address);
        	intent.putExtra("name", name);
        	intent.putExtra("rssi", rssi);
        	intent.putExtra("record", scanReStr);
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
    
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Scanning on Lollipop and later; an exception from enable here reaches the catch in
     * scanLeDevice. The scanner is cached once found; getBluetoothLeScanner gives null while the
     * adapter is off, which ends the start with ACTION_SCAN_START_FAIL and isScanning false, and a
     * null scanner is fetched again on the next start.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanLe_L(boolean enable) {
		if (!isSupport()) {
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		if (enable) {
			isScanning = true;
			Log.i(TAG, "开启设备扫描 …… 高版本");
			if (mBluetoothLeScanner == null) {
				mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}

			if (mBluetoothLeScanner == null) {
				// 没有扫描器
				isScanning = false;
				Intent intent = new Intent(FindUtils.ACTION_SCAN_START_FAIL);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				return;
			}

			// Balanced mode trades some latency for battery; no report delay is set, so hits
			// arrive one by one through onScanResult.
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isScanning = false;
					try {
						if (mBluetoothLeScanner != null) {
							mBluetoothLeScanner.stopScan(getScanCallback());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(FindUtils.ACTION_SCAN_OVER);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			}, SCAN_TIME);

			// ACTION_SCAN_START is broadcast right after startScan returns; a later failure comes
			// through onScanFailed as ACTION_SCAN_START_FAIL with its errorCode.
			mBluetoothLeScanner.startScan(scanFilters(), settings, getScanCallback());
			Intent intent = new Intent(FindUtils.ACTION_SCAN_START);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		} else {
			isScanning = false;
			try {
				if (mBluetoothLeScanner != null) {
					mBluetoothLeScanner.stopScan(getScanCallback());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(FindUtils.ACTION_SCAN_OVER);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
    
	@SuppressLint("NewApi")
	private List<ScanFilter> scanFilters() {
		// An empty filter list makes the scanner report every advertiser; name filtering happens
		// afterwards in onManKouScaned.
		return new ArrayList<ScanFilter>(1);
	}
	
    private ScanCallback scanCallback = null;
	/**
	 * Lazily created and cached so stopScan receives the same callback object that startScan
	 * registered.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback getScanCallback() {
		if (scanCallback == null) {
			scanCallback = new ScanCallback() {
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					onManKouScaned(result);
				}

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// Batched results are only counted in the log; this handler neither broadcasts
					// nor forwards them.
					log("开启设备---onBatchScanResults  count ： " +(results !=null?results.size(): 0));
				}

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onScanFailed(int errorCode) {
					log("扫描失败  高版本 ----errorCode = "+errorCode);
					Intent intent = new Intent(FindUtils.ACTION_SCAN_START_FAIL);
					intent.putExtra("errorCode", errorCode);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			};
		}
		return scanCallback;
	}
    
    
    /**
     * Same name filter and broadcast as the legacy overload, with RSSI taken from the ScanResult
     * and the record extra from ScanRecord.toString.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onManKouScaned( final ScanResult result) {
        	if (result == null) return;
            final BluetoothDevice device = result.getDevice();
            if (device == null) return;
            String address = device.getAddress();
            if(TextUtils.isEmpty(address)) return;
            String name = device.getName();
            address = address.toUpperCase();
            if(!TextUtils.isEmpty(name) && name.startsWith("MLE")) {   	
               	Intent intent = new Intent(FindUtils.ACTION_SCANED_MANKOU);
            	intent.putExtra("address", address);
            	intent.putExtra("name", name);
            	intent.putExtra("rssi", result.getRssi());
            	intent.putExtra("record", result.getScanRecord().toString());
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
    }
    
    /**
     * Connect to the device.
     * 连接设备，连接结果通过 BluetoothGattCallback 异步回调，并以广播方式通知。
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully.
     */
    @SuppressWarnings("deprecation")
	private boolean connect(String address, int version) {
        // Starts a GATT connection for an address in a free slot. The result arrives later in
        // onConnectionStateChange. Returns false when BLE is unsupported, Bluetooth can't be switched
        // on, the address is empty, all 7 slots are taken, the device cannot be resolved or
        // connectGatt throws. Every path except a full table also broadcasts
        // ACTION_MANKO_CONNECT_FAIL.
        if (!isSupport()) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            Toast.makeText(mContext, "您的设备不支持此项功能！", Toast.LENGTH_LONG).show();
            broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_FAIL, address, "");
            return false;
        }
        // enable() serves as the on-check here: a false return, meaning Bluetooth could not be
        // switched on, ends the attempt with a fail broadcast.
        if(!mBluetoothAdapter.enable()) {
        	Log.w(TAG, "Bluetooth is not open.");
        	broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_FAIL, address, "");
        	return false;
        }
        if(TextUtils.isEmpty(address)) {
        	broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_FAIL, address, "");
        	return false;	
        }
        // Any slot already holding this address is torn down first and its stored status set to 0,
        // so one device never occupies two slots; the slot just cleared becomes a candidate for
        // the search below.
        for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
			if(mBluetoothGattClass[i].mBluetoothDeviceAddress != null 
					&& mBluetoothGattClass[i].mBluetoothDeviceAddress.equals(address) ) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
	        	if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
	        		if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED)
	        			mBluetoothGattClass[i].mBluetoothGatt.disconnect();
					try{
						mBluetoothGattClass[i].mBluetoothGatt.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
	        		mBluetoothGattClass[i].mBluetoothGatt = null;
	        	}
	        	mBluetoothGattClass[i].mConnectionState = STATE_DISCONNECTED;
	        	mBluetoothGattClass[i].mBluetoothDeviceName = null;
				mBluetoothGattClass[i].mGattCallback = null;
	         	mBluetoothGattClass[i].mBluetoothDeviceAddress = null;
	         	mBluetoothGattClass[i].mDevice = null;
	        	if(SaveSetting.getInstance(mContext).getMankoDevice(address) != null)
	        	{
	        		SaveSetting.getInstance(mContext).setMankouStatus(address, 0);
	        	}
			}
			
		}
        // Picks the first slot with no address or no link. Example: with slots 0 to 2 connected
        // and slot 3 empty, i ends at 3; with all seven holding both, i reaches 7 and the table
        // counts as full.
        int i = 0;
        for( ;i < mBluetoothGattClass.length; i++ ) {
			if(mBluetoothGattClass[i].mBluetoothDeviceAddress == null || mBluetoothGattClass[i].mBluetoothGatt == null) {
				break;
			}
		}
        if(i >= mBluetoothGattClass.length) {
        	// The queue may run on a timer or GATT callback thread, which has no Looper for a Toast.
        	mHandler.post(new Runnable() {
        		public void run() {
        			Toast.makeText(mContext, "亲，超额啦！最多能绑定7个哟^o^", Toast.LENGTH_LONG).show();
        		}
        	});
        	return false;
        }
		
        mBluetoothGattClass[i].mDevice = mBluetoothAdapter.getRemoteDevice(address);
        // The display name is the stored one, or "MANKO_" plus the address without colons,
        // upper-cased: 0a:1b:2c:3d:4e:5f becomes MANKO_0A1B2C3D4E5F.
        String mkName = SaveSetting.getInstance(mContext).getMankouName(address);
    	if(TextUtils.isEmpty(mkName)) {
    		 mkName = "MANKO_"+address.replaceAll(":", "");
    		 mkName = mkName.toUpperCase();
    	}
        
        if (mBluetoothGattClass[i].mDevice == null) {
            Log.w("OOTService", "Device not found.  Unable to connect.");
            Toast.makeText(mContext, "绑定失败", Toast.LENGTH_LONG).show();
            broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_FAIL, address, mkName);
            return false;
        }
        // Address, version and a callback bound to this slot are set before connectGatt, because
        // the callback compares event addresses with this address and the timeout timer reports
        // it.
        mBluetoothGattClass[i].mBluetoothDeviceAddress = address;
        mBluetoothGattClass[i].version = version;
        mBluetoothGattClass[i].mGattCallback = getCallback(mBluetoothGattClass[i], address);
        Log.i(TAG, "设备    " + mkName + "  连接----开始");
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGattClass[i].mTime = System.currentTimeMillis();
        // mTime is stamped just before so the connected callback can log the elapsed time; the
        // timeout timer starts before connectGatt so a connect that never reports is closed after
        // 15 or 30 seconds.
        mBluetoothGattClass[i].startTimer();
        try{
        	// autoConnect false asks for a direct connection. When connectGatt throws, the slot
        	// keeps its address but its link stays null, so the free-slot search can pick it
        	// again.
        	mBluetoothGattClass[i].mBluetoothGatt = mBluetoothGattClass[i].mDevice.connectGatt(mContext, false, mBluetoothGattClass[i].mGattCallback);
        } 
        catch(Exception e)
        {
        	e.printStackTrace();
        	broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_FAIL, address, "");
        	return false;
        }
        Log.d("OOTService", "Trying to create a new connection.");
        // The slot becomes STATE_CONNECTING only after connectGatt has returned its link; this
        // state and the stored name are what the timeout timer and later reconnects read.
        mBluetoothGattClass[i].mConnectionState = STATE_CONNECTING;
        mBluetoothGattClass[i].mBluetoothDeviceName = mkName;
        writeLog("开始连接  "+address);
        return true;
    }

    /**
     * 断开设备连接并将其标记为已解绑。
     */
    private boolean unbindManko(String address, String name) {
        // Drops every slot holding the address and marks the stored record -1 so it is skipped at
        // the next start, then broadcasts a disconnect with alert false. The status change and
        // broadcast happen even when no slot matched.
        if (!isSupport()) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
		if(TextUtils.isEmpty(address)) {
			Log.w(TAG, "Manko address is null");
			return false;	
		}
		for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
			if(mBluetoothGattClass[i] != null && mBluetoothGattClass[i].mBluetoothDeviceAddress != null 
							&& mBluetoothGattClass[i].mBluetoothDeviceAddress.equals(address) ) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for disconnection.");
				// Stopping the slot timer first keeps a pending timeout from scheduling another
				// connect for this slot.
				mBluetoothGattClass[i].stopTimer();
				if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
					if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED)
						mBluetoothGattClass[i].mBluetoothGatt.disconnect();
					try{
						mBluetoothGattClass[i].mBluetoothGatt.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
					mBluetoothGattClass[i].mBluetoothGatt = null;
				}
				mBluetoothGattClass[i].mConnectionState = STATE_DISCONNECTED;
				mBluetoothGattClass[i].mBluetoothDeviceName = null;
				mBluetoothGattClass[i].mGattCallback = null;
				mBluetoothGattClass[i].mBluetoothDeviceAddress = null;
				mBluetoothGattClass[i].mDevice = null;
			}
		}
		SaveSetting.getInstance(mContext).setMankouStatus(address, -1);
		broadcastMankoDisconnect(address, false);
        return true;
    }
    
    /**
     * Reopens the link of the slot holding this address. It returns true when that slot is already
     * connected or a new connectGatt was started, and false when no slot holds the address or
     * connectGatt throws. Before reconnecting it closes the old link, waits one second and
     * restarts the timeout timer.
     */
    private boolean reconnectDevice(String address) {
    	if(TextUtils.isEmpty(address)) {
			Log.w(TAG, "Manko address is null");
			return false;	
		}
		log("请求设备重新连接 == "+ address);
		for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
			if(mBluetoothGattClass[i].mBluetoothDeviceAddress != null 
					&& mBluetoothGattClass[i].mBluetoothDeviceAddress.equals(address) ) {
				if(mBluetoothGattClass[i].mConnectionState == STATE_CONNECTED) {
					return true;
				} else {
					log("设备重新连接 == "+ address);
					if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
						try{
							if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED )
								mBluetoothGattClass[i].mBluetoothGatt.disconnect();
							mBluetoothGattClass[i].mBluetoothGatt.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
						mBluetoothGattClass[i].mBluetoothGatt = null;
					}
					mBluetoothGattClass[i].mConnectionState = STATE_DISCONNECTED;
					try {
						// This one-second pause runs inside synchronized doNextCommand, so other
						// synchronized methods of this object, such as addCommand, wait until it
						// ends.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String mkName = SaveSetting.getInstance(mContext).getMankouName(address);
					// An existing callback is kept because it is already bound to this slot and
					// address; a new one is made only when a teardown has cleared it.
					if(mBluetoothGattClass[i].mGattCallback == null)
						mBluetoothGattClass[i].mGattCallback = getCallback(mBluetoothGattClass[i], address);
					// When no stored name exists the device's advertised name is used only for the
					// log line, and the slot's name stays as it was.
					if(TextUtils.isEmpty(mkName)) {
						mkName = mBluetoothGattClass[i].mDevice.getName();
					} else {
						mBluetoothGattClass[i].mBluetoothDeviceName = mkName;
					}
					log("设备    " + mkName + "  连接----开始");
					mBluetoothGattClass[i].mTime = System.currentTimeMillis();
					mBluetoothGattClass[i].startTimer();
					try{
						mBluetoothGattClass[i].mBluetoothGatt = mBluetoothGattClass[i].mDevice.connectGatt(mContext, false, mBluetoothGattClass[i].mGattCallback);
					} catch(Exception e) {
						e.printStackTrace();
						return false;
					}
					writeLog("开始重连  " + address);
				}
				return true;
			} 
		}
		
		return false;
    }
    
   /**
    * Builds one callback per slot, bound to that slot and an address. Each completing GATT
    * operation clears the slot's busy mark and calls doNextCommand; notifications and MTU changes
    * do not touch the queue. Connection events whose device address differs from the bound one are
    * ignored.
    */
   private BluetoothGattCallback getCallback(final BluetoothGattClass bleGattClass,final String address) {
	   
    	return new BluetoothGattCallback(){

			@Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                    int newState) {
            	String stateStr = "State == " + status + "   newState == " + newState;
            	Log.i(TAG, stateStr);
            	writeLog(stateStr);
            	try {
                	String deviceMac = address;
            		if(gatt != null && gatt.getDevice() != null)
            			deviceMac = gatt.getDevice().getAddress();
        			if(deviceMac == null || !deviceMac.equals(address)) {
            			Log.i(TAG, "非此设备, newState = " + newState);
            			return;
            		}
                    // Any report with status 133 is kept out of the connected branch; paired with
                    // STATE_CONNECTED it matches no branch at all.
                    if (status != 133 && newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        bleGattClass.stopTimer();
                        String str = "连接  " + address + "  耗时：" + (System.currentTimeMillis() - bleGattClass.mTime ) + " 毫秒";
                        log(str);
                        writeLog(str);
                        // A successful connect resets the retry count, marks the slot connected,
                        // starts RSSI polling with its first read 5 seconds later and begins
                        // service discovery, whose callback queues the notify command.
                        bleGattClass.reConnectCount = 0;
                        bleGattClass.mConnectionState = STATE_CONNECTED;
                        bleGattClass.startRssiTimer();
                        try {
                        	bleGattClass.mBluetoothGatt.discoverServices();
                        } catch(Exception e) {
                        	e.printStackTrace();
                        	
                        }
                        // A connect cancels any pending lost alert for this address, so a drop
                        // followed by a quick reconnect produces no alert.
                        removeDelayTimer(address);
                        String mkName = null;
                        // A known device gets status 1 and keeps its stored name. An unknown one
                        // is stored as bonded with status 1, the slot's version and a name of
                        // "MLE_" plus the colon-free address, upper-cased.
                        FindDevice manko = SaveSetting.getInstance(mContext).getMankoDevice(address);
                        if(manko != null) {
                        	SaveSetting.getInstance(mContext).setMankouStatus(address, 1);
                        	mkName = manko.name;
                        } else {
                        	if(TextUtils.isEmpty(mkName)) {
                        		 String mkType = "MLE_";
                        		 mkName = mkType+address.replaceAll(":", "");
                        		 mkName = mkName.toUpperCase();
                        	}
                        	SaveSetting.getInstance(mContext).addBondedMankou(mkName, address, 1, bleGattClass.version);
                        }
                        log("已连接，设备名称为：" + mkName);
                        broadcastUpdate(FindUtils.ACTION_MANKO_CONNECTED, address, mkName);
                    }  else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    	String str = "连接断开   " + address ;
                    	log(str);
                    	if(bleGattClass.mConnectionState == STATE_CONNECTED ){
                    		writeLog(str);
                    	}
                          // Every drop stops RSSI polling and stamps mTime; the branches below
                          // choose between clean-up, a reconnect with a delayed alert, or a
                          // counted retry.
                          bleGattClass.stopRssiTimer();
                          bleGattClass.mBusyGatt = null; // an operation in flight is lost with the link
                          bleGattClass.mTime = System.currentTimeMillis();
                          BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                          // With the adapter off no reconnect is queued; a disconnect is broadcast
                          // only if the stored status was above 0, so devices already shown as
                          // disconnected are not reported twice.
                          if(!adapter.isEnabled()) //蓝牙未打开或未初始化，则设备断开 
                          {
                        	  bleGattClass.mConnectionState = STATE_DISCONNECTED;
                        	  removeDelayTimer(address);
                        	  FindDevice mankou = SaveSetting.getInstance(mContext).getMankoDevice(address);
                        	  if(mankou != null) {
                        		  String mkName = mankou.name;
                        		  if(mankou.status > 0) { //之前是非断开状态，才进行提示
                        		  	log("蓝牙关闭，设备断开  ====" + address);
                        		  	SaveSetting.getInstance(mContext).setMankouStatus(address, 0);
                        		  	broadcastMankoDisconnect(address, false);
                            	  } else {
                            		log("已经是断开的设备，不需要再进行提示！" + mkName);
                            	  }
                        	  }
                        	  doNextCommand();
                          } else if(bleGattClass.mConnectionState == STATE_CONNECTED){   //之前是连接状态的，则重连并进行断开延时提醒
                        	  bleGattClass.reConnectCount = 0;
                        	  bleGattClass.mConnectionState = STATE_DISCONNECTED;
                        	  addCommand(MankoCommand.CMD_CONNECT, address, bleGattClass);
                        	  doNextCommand();
                          	  //设置延时提醒
                        	  showDelayNotice(address);
                        } else { //之前是非连接状态，不进行提示
                        	log("之前已是未连接状态  " + address);
                        	bleGattClass.mConnectionState = STATE_DISCONNECTED;
                        	// A failed attempt with status 133 is retried at most five times:
                        	// counts 0 to 4 each queue one more connect, and at 5 the retries
                        	// stop. Other statuses in this branch queue nothing.
                        	if(status == 133 && bleGattClass.reConnectCount < 5) {
                        		bleGattClass.reConnectCount++;
                        		addCommand(MankoCommand.CMD_CONNECT, address, bleGattClass);
                        		doNextCommand();
                        	} else if(status == 133 && bleGattClass.reConnectCount >= 5) {
                    			log("重连次数超过5次，结束重连  " + address);
                    		}
                          }
                    } else if(newState == BluetoothProfile.STATE_CONNECTING) {
                    	return;
                    }
            	} catch (Exception e) {
            		e.printStackTrace();
            		Log.e(TAG, "状态处理出错, newState = " + newState);
            	}
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            	Log.i(TAG, "onServicesDiscovered is " + (status == BluetoothGatt.GATT_SUCCESS ? "SUCCESS" : "FAIL"));
                if (status == BluetoothGatt.GATT_SUCCESS) {
                	// Once discovery succeeds, notifications on the custom event characteristic
                	// are queued. The busy mark is cleared whatever the status, so a failed
                	// discovery does not stall the queue.
                	addCommand(MankoCommand.CMD_NOTIFY, address, bleGattClass,FindUtils.Custom_service_UUID,FindUtils.Custom_EVENT_UUID,null);
                }
                bleGattClass.mBusyGatt = null;
                doNextCommand();
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
            	// 读取信息
                if (status == BluetoothGatt.GATT_SUCCESS) {
                	// Only successful reads are broadcast; a failed read sends no
                	// ACTION_MANKO_READ reply from here, and the queue moves on either way.
                	broadcastReadData(address, characteristic);
                }
                bleGattClass.mBusyGatt = null;
                doNextCommand();
            }
            
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
            	Log.i(TAG, "onCharacteristicChanged ," + "uuid = " + characteristic.getUuid().toString());
            	// Notifications arrive outside the command queue, so this handler neither clears
            	// the busy mark nor runs the next command.
            	broadcastDataChange(address, characteristic);
            }
            
            @Override 
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { 
            	// The RSSI reading is broadcast only on success, but the queue resumes in both
            	// cases, so the once-per-second polling does not hold other commands behind a
            	// failed read.
            	if (status == BluetoothGatt.GATT_SUCCESS) {
            		Intent intent = new Intent(FindUtils.ACTION_MANKO_RSSI);
            		intent.putExtra("address", address);
            		intent.putExtra("rssi", rssi);
            		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            	bleGattClass.mBusyGatt = null;
            	doNextCommand();
			}
            
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            	super.onMtuChanged(gatt, mtu, status);
            	
            }

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				Log.i(TAG, address + " write value "+ (status == BluetoothGatt.GATT_SUCCESS ? "success" : "fail"));
            	
            	// Every completed write is broadcast with a success flag, the characteristic UUID
            	// and the value the characteristic now holds, giving callers one reply per write.
            	Intent intent = new Intent(FindUtils.ACTION_MANKO_WRITE);
            	intent.putExtra("address", address);
            	intent.putExtra("success", status == BluetoothGatt.GATT_SUCCESS);
            	intent.putExtra("uuid", characteristic.getUuid().toString());
            	intent.putExtra("value", characteristic.getValue());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				bleGattClass.mBusyGatt = null;
				doNextCommand();
			}


			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				// This completes the CMD_NOTIFY command queued after discovery; its status is only
				// logged.
				super.onDescriptorWrite(gatt, descriptor, status);
    			Log.i(TAG, "onDescriptorWrite is " + (status == BluetoothGatt.GATT_SUCCESS ? "SUCCESS" : "FAIL"));
    			bleGattClass.mBusyGatt = null;
    			doNextCommand();
			}
        };
	}
    
    /**
     * 断开设备，并且移除连接
     */
   private boolean removeConnect(String address) {
        // Tears down the first slot holding the address, deletes the stored record and broadcasts
        // a disconnect with an empty address. It returns true when a slot matched; when none did
        // it still deletes the record and broadcasts, but returns false.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
		if(TextUtils.isEmpty(address)) {
			Log.w(TAG, "Manko address is null");
			return false;	
		}
		for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
			if(mBluetoothGattClass[i] != null && mBluetoothGattClass[i].mBluetoothDeviceAddress != null 
							&& mBluetoothGattClass[i].mBluetoothDeviceAddress.equals(address) ) {
				Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
				mBluetoothGattClass[i].stopTimer();
				if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
					if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED)
						mBluetoothGattClass[i].mBluetoothGatt.disconnect();
					try{
						mBluetoothGattClass[i].mBluetoothGatt.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
					mBluetoothGattClass[i].mBluetoothGatt = null;
				}
				mBluetoothGattClass[i].mConnectionState = STATE_DISCONNECTED;
				mBluetoothGattClass[i].mBluetoothDeviceName = null;
				mBluetoothGattClass[i].mGattCallback = null;
				mBluetoothGattClass[i].mBluetoothDeviceAddress = null;
				mBluetoothGattClass[i].stopTimer();
				SaveSetting.getInstance(mContext).deleteManko(address);
				broadcastMankoDisconnect("", false);
				return true;
			}
			
		}
		SaveSetting.getInstance(mContext).deleteManko(address);
		broadcastMankoDisconnect("", false);
        return false;
    }
    
    /**
     * Starts a read of the battery level characteristic; the value arrives in onCharacteristicRead
     * and is stored and broadcast by broadcastReadData. It returns false when there is no
     * connected link or the characteristic is missing, so doNextCommand moves straight on.
     */
    private boolean getBattery(BluetoothGattClass gattClass) {
    	try {
	    	if (gattClass.mBluetoothGatt == null) {
	    		Log.d(TAG, "BluetoothGatt is null!");
	            return false;
	        }
	    	if(gattClass.mConnectionState != STATE_CONNECTED) {
	    		Log.d(TAG, "BluetoothGatt not connect !");
	    		return false;
	    	}
	    	BluetoothGattService batteryService = gattClass.mBluetoothGatt.getService(FindUtils.Battery_Service_UUID);
	        if (batteryService == null) {
	            Log.d(TAG, "Battery service not found!");
	            // A discovery is queued only when the link reports no services at all; it lands
	            // behind the current command in the queue.
	            if(gattClass.mBluetoothGatt.getServices() == null)
            		addCommand(MankoCommand.CMD_DISCOVER, gattClass.mBluetoothDeviceAddress, gattClass);
	            return false;
	        }
	        BluetoothGattCharacteristic batteryLevel = batteryService
	                .getCharacteristic(FindUtils.Battery_Level_UUID);
	        if (batteryLevel == null) {
	            Log.d(TAG, "Battery level not found!");
	            return false;
	        }
	        log("读取设备电量");
	        return gattClass.mBluetoothGatt.readCharacteristic(batteryLevel);

    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		return false;
    }
    
    /**
     * Starts a read of any characteristic and answers each early failure with an ACTION_MANKO_READ
     * error code: 1 no link, 2 not connected, 3 service missing, 4 characteristic missing, 5
     * readCharacteristic refused, 6 exception. A started read is answered later by
     * onCharacteristicRead.
     */
    private boolean readGattCharacteristic(BluetoothGattClass gattClass,UUID service_uuid,UUID char_uuid) {
    	try {
	    	if (gattClass.mBluetoothGatt == null) {
	    		Log.d(TAG, "BluetoothGatt is null!");
	    		broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 1);
	            return false;
	        }
	    	if(gattClass.mConnectionState != STATE_CONNECTED) {
	    		Log.d(TAG, "BluetoothGatt not connect !");
	    		broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 2);
	    		return false;
	    	}
	    	BluetoothGattService service = gattClass.mBluetoothGatt.getService(service_uuid);
	        if (service == null) {
	            Log.d(TAG, "read service not found!");
	            // Re-discovery is queued only for version 2 devices and only when the link reports
	            // no services.
	            if(gattClass.mBluetoothGatt.getServices() == null)
	            	if(gattClass.version == 2)
	            		addCommand(MankoCommand.CMD_DISCOVER, gattClass.mBluetoothDeviceAddress, gattClass);
	            broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 3);
	            return false;
	        }
	        BluetoothGattCharacteristic characteristic = service.getCharacteristic(char_uuid);
	        if (characteristic == null) {
	            Log.d(TAG, "read Characteristic not found!");
	            broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 4);
	            return false;
	        }
	        boolean result = gattClass.mBluetoothGatt.readCharacteristic(characteristic);
	        if(!result) {
	        	broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 5);
	        }
	        Log.d(TAG, "readGattCharacteristic  " +(result ? "SUCCESS" : "FAIL"));
	        return result;	
    	} catch(Exception e) {
    		e.printStackTrace();
    		broadcastReadDataFail(gattClass.mBluetoothDeviceAddress, 6);
    	}
    	return false;
    }
    
    /**
     * Starts a write and answers failures with ACTION_MANKO_WRITE error codes: 1 no link, 2 not
     * connected, 3 service missing, 4 characteristic missing, 5 setValue refused, 6
     * writeCharacteristic refused, 7 exception. When setValue fails, result stays false, so code 6
     * is broadcast after code 5.
     */
    private boolean writeGattCharacteristic(BluetoothGattClass gattClass,UUID service_uuid,UUID char_uuid,byte[] value) {
    	try {
	    	if (gattClass.mBluetoothGatt == null) {
	    		Log.d(TAG, "BluetoothGatt is null!");
	    		broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 1);
	            return false;
	        }
	    	if(gattClass.mConnectionState != STATE_CONNECTED) {
	    		Log.d(TAG, "BluetoothGatt not connect !");
	    		broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 2);
	    		return false;
	    	}
	    	BluetoothGattService service = gattClass.mBluetoothGatt.getService(service_uuid);
	    	// The service lookup is repeated up to three more times before giving up, four lookups
	    	// in all.
	    	int count = 3;
	    	while(service == null && count > 0 ) {
	    		service = gattClass.mBluetoothGatt.getService(service_uuid);
	    		count--;
	    	}
	        if (service == null) {
	            Log.d(TAG, "write service not found!");
	            if(gattClass.mBluetoothGatt.getServices() == null)
	            	if(gattClass.version == 2)
	            		addCommand(MankoCommand.CMD_DISCOVER, gattClass.mBluetoothDeviceAddress, gattClass);
	            broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 3);
	            return false;
	        }
	    	
	        BluetoothGattCharacteristic characteristic = service.getCharacteristic(char_uuid);
	        if (characteristic == null) {
	            Log.d(TAG, "write Characteristic not found!");
	            broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 4);
	            return false;
	        }
	        boolean result = false;
	        // Each byte is logged in hex after masking, so -1 prints as ff; a null value throws
	        // here and is reported as code 7.
	        for(int i = 0; i < value.length;i++) {
	        	Log.d(TAG, "Input data  ["+i + "]  == " + Integer.toHexString((value[i] & 0xff)));
	        }
	        if( !characteristic.setValue(value)) {
	        	Log.d(TAG, "set characteristic value fail!");
	        	broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 5);
	        } else {
        		result = gattClass.mBluetoothGatt.writeCharacteristic(characteristic);
	        }
	        if(!result) {
	        	broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 6);
	        }
	        Log.d(TAG, "writeGattCharacteristic " +(result ? "SUCCESS" : "FAIL"));
	        return result;	
    	} catch(Exception e) {
    		e.printStackTrace();
    		broadcastWriteDataFail(gattClass.mBluetoothDeviceAddress, 7);
    	}
    	return false;
    }
    
    /**
     * Turns on notifications in two steps: local routing with setCharacteristicNotification, then
     * a write of the enable value to the standard client characteristic configuration descriptor
     * 0x2902. The returned value is the result of writeDescriptor, and a characteristic without
     * that descriptor throws and returns false. The enable flag reaches only the first step.
     */
    private boolean setGattCharacteristicNotify(BluetoothGattClass gattClass,UUID service_uuid,UUID char_uuid,boolean enable) {
    	try {
	    	if (gattClass.mBluetoothGatt == null) {
	    		Log.d(TAG, "BluetoothGatt is null!");
	            return false;
	        }
	    	if(gattClass.mConnectionState != STATE_CONNECTED) {
	    		Log.d(TAG, "BluetoothGatt not connect !");
	    		return false;
	    	}
	    	BluetoothGattService service = gattClass.mBluetoothGatt.getService(service_uuid);
	        if (service == null) {
	            Log.d(TAG, "setCharacteristicNotification, service not found!");
	            return false;
	        }
	    	
	        BluetoothGattCharacteristic characteristic = service.getCharacteristic(char_uuid);
	        if (characteristic == null) {
	            Log.d(TAG, "setCharacteristicNotification, Characteristic not found!");
	            return false;
	        }
	        int state = characteristic.getProperties();
	        Log.d(TAG, "setCharacteristicNotification, Characteristic properties is " + state);
	        boolean result = gattClass.mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
	        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        result = gattClass.mBluetoothGatt.writeDescriptor(descriptor);
	        Log.d(TAG, "setCharacteristicNotification " +(result ? "SUCCESS" : "FAIL") +" --- " + char_uuid);
	        return result;	
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }

    /**
     * Called directly from the receiver rather than through the queue, since no callback completes
     * it. A level of 1 means HIGH, 2 means LOW_POWER, and 0 or any other value means BALANCED.
     */
    private boolean setGattConnectionPriority(BluetoothGattClass gattClass, int level) {
    	try {
	    	if (gattClass.mBluetoothGatt == null) {
	    		Log.d(TAG, "BluetoothGatt is null!");
	            return false;
	        }
	    	if(gattClass.mConnectionState != STATE_CONNECTED) {
	    		Log.d(TAG, "BluetoothGatt not connect !");
	    		return false;
	    	}
	    	
	    	int connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
	    	if(level == 0) {
	    		 connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
	    	} else if(level == 1) {
	    		connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
	    	} else if(level == 2) {
	    		connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
	    	}
	        boolean result = gattClass.mBluetoothGatt.requestConnectionPriority(connectionPriority);
	        Log.d(TAG, "setGattConnectionPriority " +(result ? "SUCCESS" : "FAIL"));
	        return result;	
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * 获取距离（读取远端RSSI）
     */
    private boolean getRemoteRssi(BluetoothGattClass gattClass) {
    	// Starts an RSSI read only on a connected link; the value comes back in onReadRemoteRssi,
    	// and a false return lets doNextCommand skip ahead.
    	if(gattClass != null && gattClass.mBluetoothGatt != null
    			&& gattClass.mConnectionState == STATE_CONNECTED ) {
    		return gattClass.mBluetoothGatt.readRemoteRssi();
    	}	
    	return false;
	}
    
    /**
     * 发送延迟断开通知
     * @param address
     */
    private void showDelayNotice(final String address) {
        // Schedules a one-shot alert on its own Timer after the delay from getNoticeDelayTime.
        // When it fires, a still-stored device with status 1 is set to 0 and reported with alert
        // true; either way the timer's map entry is removed.
        TimerTask task = new TimerTask() {
			public void run() {
				FindDevice mankou = SaveSetting.getInstance(mContext).getMankoDevice(address);
				if(mankou != null && mankou.status == 1 ){
					SaveSetting.getInstance(mContext).setMankouStatus(address, 0);
					broadcastMankoDisconnect(address, true);
					writeLog("断连提醒   " + address);
				}
				removeDelayTimer(address);
	        }
        };
        Timer timer = new Timer();
        timer.schedule(task, getNoticeDelayTime());
        addDelayTimer(address, timer);
    }
    
    /**
     * Returns the lost-alert delay in milliseconds: 20000 by default and 30000 when the
     * upper-cased Build.MANUFACTURER contains the name checked below. Appending the empty string
     * turns a null manufacturer into text before upper-casing.
     */
    private int getNoticeDelayTime() {
    	String manufacturer = Build.MANUFACTURER+"";
    	manufacturer = manufacturer.toUpperCase();
    	int delayT = TIME_LOST_ALERT;
    	if(manufacturer.contains("HUAWEI")) { // 华为手机的 延时标准
    		delayT = 30000;
    	}
    	return delayT;
    }
    
    /**
     * Pending lost-alert timers keyed by device address, so a connect or teardown can cancel the
     * alert for that address.
     */
    private HashMap<String, Timer> delayTimers = new HashMap<String, Timer>();
    
    /**
     * 添加断开提醒延时处理 Timer
     * @param address
     * @param timer
     */
    private void addDelayTimer(String address, Timer timer) {
    	delayTimers.put(address, timer);
    }
    
    /**
     * Cancels and forgets the address's timer if one exists; an address with no timer is left
     * alone.
     */
    private void removeDelayTimer(String address) {
    	Timer timer = delayTimers.get(address);
    	if(timer != null) {
    		timer.cancel();
    		delayTimers.remove(address);
    	}
    }
   
    /**
     * 释放GATT数据，但是不逻辑上删除连接
     */
    private void releaseGattData() {
		// Used when the adapter turns off: each slot loses its address, callback, device and link
		// but stays allocated, and stored devices keep their records with statuses reset, ready
		// for the connects queued when the adapter comes back.
		for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
        	mBluetoothGattClass[i].mBluetoothDeviceAddress = null;
        	mBluetoothGattClass[i].mGattCallback = null;
			if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
				if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED)
            		mBluetoothGattClass[i].mBluetoothGatt.disconnect();
				try{
					mBluetoothGattClass[i].mBluetoothGatt.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
        	}
			mBluetoothGattClass[i].mDevice = null;
		 	mBluetoothGattClass[i].mBluetoothGatt = null;
		}
		SaveSetting.getInstance(mContext).resetMankouStatus();
		broadcastMankoDisconnect("", false);
    }
    
    /**
     * 释放GATT数据
     */
    private void releaseGattClass() {
    	 // Used by close. A per-device disconnect is broadcast only for devices whose stored
    	 // status is not 0. Every timer is cancelled. Afterwards every slot entry is null, so the
    	 // slot array cannot be used again without init.
    	 for(int i = 0 ;i < mBluetoothGattClass.length; i++ ) {
    		 if(mBluetoothGattClass[i] == null) continue; // never allocated without BLE
        	 if(mBluetoothGattClass[i].mBluetoothDeviceAddress != null) {
        		 String address = mBluetoothGattClass[i].mBluetoothDeviceAddress;
        		 FindDevice mankou = SaveSetting.getInstance(mContext).getMankoDevice(address);
           	  	if(mankou != null && mankou.status != 0) { //之前是非断开状态，才进行提示
           	  		SaveSetting.getInstance(mContext).setMankouStatus(address, 0);
           	  		broadcastMankoDisconnect(address, false);
             	}
        	 }
        	 mBluetoothGattClass[i].mGattCallback = null;
			 if(mBluetoothGattClass[i].mBluetoothGatt != null ) {
				 if(mBluetoothGattClass[i].mConnectionState != STATE_DISCONNECTED)
					 mBluetoothGattClass[i].mBluetoothGatt.disconnect();
				 try{
					 mBluetoothGattClass[i].mBluetoothGatt.close();
				 } catch(Exception e) {
					 e.printStackTrace();
				 }
				 mBluetoothGattClass[i].mDevice = null;
			 }
			 mBluetoothGattClass[i].mBluetoothGatt = null;
			 mBluetoothGattClass[i].stopTimer();
			 mBluetoothGattClass[i].stopRssiTimer();
			 mBluetoothGattClass[i]= null;
		}
		// The keys are copied first because removeDelayTimer removes entries from the map being
		// walked.
		for(String address : new ArrayList<String>(delayTimers.keySet())) {
			removeDelayTimer(address);
		}
		SaveSetting.getInstance(mContext).resetMankouStatus();
		broadcastMankoDisconnect("", false);
    }
    
    /**
     * Shared sender for connect, connect-fail and timeout events; each intent carries the address
     * and display name as extras.
     */
    private void broadcastUpdate(final String action,
            String address, String name) {
        final Intent intent = new Intent(action);
        intent.putExtra("address", address);
        intent.putExtra("name", name);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * The alert flag is true only from the delayed lost alert; every other caller, including those
     * passing an empty address for a change affecting all devices, sends false.
     */
    private void broadcastMankoDisconnect(String address, boolean isAlert) {
        final Intent intent = new Intent(FindUtils.ACTION_MANKO_DISCONNECT);
        intent.putExtra("address", address);
        intent.putExtra("alert", isAlert);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Routes a completed read: the battery level characteristic becomes ACTION_MANKO_BATTERY, any
     * other characteristic ACTION_MANKO_READ with address, UUID, value and success true.
     */
    private void broadcastReadData(String address,final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent();
        if (FindUtils.Battery_Level_UUID.equals(characteristic.getUuid())) {
            intent.setAction(FindUtils.ACTION_MANKO_BATTERY);
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
            	// The first byte is read as unsigned, so 0x64 gives 100 and 0xFF gives 255; the
            	// battery intent itself carries no extras, and nothing is sent for an empty value.
            	final int value = (data[0]&0xFF );
            	SaveSetting.getInstance(mContext).setMankouBattery(address, value);
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } else {
        	intent.setAction(FindUtils.ACTION_MANKO_READ);
        	final byte[] data = characteristic.getValue();
        	String uuid = characteristic.getUuid().toString();
        	intent.putExtra("address", address);
        	intent.putExtra("uuid", uuid);
        	intent.putExtra("value", data);
        	intent.putExtra("success", true);
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
    
    /**
     * Reply for a read that could not start; error carries the code chosen in
     * readGattCharacteristic.
     */
    private void broadcastReadDataFail(String address, int error) {
    	final Intent intent = new Intent();
    	intent.setAction(FindUtils.ACTION_MANKO_READ);
    	intent.putExtra("address", address);
    	intent.putExtra("success", false);
    	intent.putExtra("error", error);
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Reply for a write that could not start or was refused; error carries the code chosen in
     * writeGattCharacteristic.
     */
    private void broadcastWriteDataFail(String address, int error) {
    	final Intent intent = new Intent();
    	intent.setAction(FindUtils.ACTION_MANKO_WRITE);
    	intent.putExtra("address", address);
    	intent.putExtra("success", false);
    	intent.putExtra("error", error);
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Mirrors broadcastReadData for notifications, using ACTION_MANKO_DATA_CHANGE for non-battery
     * characteristics and sending no success flag.
     */
    private void broadcastDataChange(String address,final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent();
        if (FindUtils.Battery_Level_UUID.equals(characteristic.getUuid())) {
            intent.setAction(FindUtils.ACTION_MANKO_BATTERY);
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
            	final int value = (data[0]&0xFF );
            	SaveSetting.getInstance(mContext).setMankouBattery(address, value);
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } else {
        	intent.setAction(FindUtils.ACTION_MANKO_DATA_CHANGE);
        	final byte[] data = characteristic.getValue();
        	String uuid = characteristic.getUuid().toString();
        	intent.putExtra("address", address);
        	intent.putExtra("uuid", uuid);
        	intent.putExtra("value", data);
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
	
    
    /**
     * State of one device slot: its link, callback, connection state and the timers for connect
     * timeout, reconnect and RSSI polling. The timer tasks run on their own Timer threads and call
     * back into the outer object's queue.
     */
    private class BluetoothGattClass {
    	public BluetoothGattCallback mGattCallback;
    	public String mBluetoothDeviceAddress;
    	public BluetoothDevice mDevice;
    	public int mConnectionState;
    	public BluetoothGatt mBluetoothGatt;
    	public String mBluetoothDeviceName;
    	public long mTime;
    	public int version = 1;
    	private Timer mTimer;
    	private Timer mRssiTimer;
    	private int reConnectCount = 0;
    	// The link whose queued GATT operation still waits for its callback. It counts only while
    	// the slot holds that link, so a closed or replaced link frees the queue.
    	private BluetoothGatt mBusyGatt;
    	
    	/**
    	 * Replaces any pending timer with a one-shot timeout. When it fires and the slot is not
    	 * connected, the link is closed and ACTION_MANKO_CONNECT_TIMEOUT broadcast; in every case
    	 * the queue is kicked, a reconnect is requested and reConnectCount grows by one.
    	 */
    	public void startTimer() {
        	stopTimer();
            if(mTimer == null){
    			TimerTask task = new TimerTask() {
    	            public void run() {
    	            	if(mConnectionState != STATE_CONNECTED) {
    	            		log("设备连接超时  == " + mBluetoothDeviceAddress);
    	            		writeLog("连接超时  "+mBluetoothDeviceAddress);
    	            		mConnectionState = STATE_DISCONNECTED;
        					if(mBluetoothGatt != null ) {
		    					try{
		    						if(mConnectionState != STATE_DISCONNECTED)
		    							mBluetoothGatt.disconnect();
									mBluetoothGatt.close();
								} catch(Exception e) {
									e.printStackTrace();
								}
		    					mBluetoothGatt = null;
        					}
        					mTime = System.currentTimeMillis();
        					broadcastUpdate(FindUtils.ACTION_MANKO_CONNECT_TIMEOUT, mBluetoothDeviceAddress, mBluetoothDeviceName);
	    	            }
    	            	doNextCommand();
    	            	stopTimer();
    	            	// startReconnectTimer runs before the increment, so it sees the count from
    	            	// before this timeout.
    	            	startReconnectTimer();
    	            	reConnectCount++;
    	            }
    			};
    			mTimer = new Timer();
    			mTimer.schedule(task, getTimeoutValue());
    			log("设置 连接超时 计时器  == " + mBluetoothDeviceAddress + "， 超时时间 " + getTimeoutValue() + " 秒");
    		}
		}
		
		/**
		 * 启动重新连接定时器
		 */
		private void startReconnectTimer() {
			// Schedules one CMD_CONNECT for this slot only if the device is still stored. The
			// delay is 1 second while reConnectCount is at most 1 and 10 seconds after that: from
			// a fresh count the first and second timeouts (counts 0 and 1) retry after 1 second,
			// the third onward after 10.
			stopTimer();
			FindDevice mankou = SaveSetting.getInstance(mContext).getMankoDevice(mBluetoothDeviceAddress);
		 	if(mankou != null){
		 		TimerTask task = new TimerTask() {
		            public void run() {
		            	addCommand(MankoCommand.CMD_CONNECT, mBluetoothDeviceAddress, BluetoothGattClass.this);
		          	  	doNextCommand();
		            }
		 		};
		 		mTimer = new Timer();
		 		if(reConnectCount <= 1) {
		 			mTimer.schedule(task, 1000);
		 			log("设置 开启定时重连  == " + mBluetoothDeviceAddress + "，   一秒钟后重连");
		 		} else {
		 			mTimer.schedule(task, 10000);
		 			log("设置 开启定时重连  == " + mBluetoothDeviceAddress + "，   十秒钟后重连");
		 		}
		 	}
		}
		
		/**
		 * Cancels whichever of the timeout and reconnect timers is pending, since both use the
		 * mTimer field.
		 */
		public void stopTimer() {
			log("取消 设备连接超时设置  == " + mBluetoothDeviceAddress );
			if( mTimer != null)
				mTimer.cancel();
			mTimer = null;	
		}
		
		/**
		 * 获取超时时间
		 */
		private int getTimeoutValue() {
			// Connect timeout in milliseconds: TIME_CONNECT_OUT by default, 30000 for the
			// manufacturer matched below.
			String manufacturer = Build.MANUFACTURER+"";
	    	manufacturer = manufacturer.toUpperCase();
	    	log("手机制造商：" + manufacturer);
	    	int delayT = TIME_CONNECT_OUT;
	    	if(manufacturer.contains("HUAWEI")) {
	    		delayT = 30000;
	    		log("华为手机，超时时间设为 "+delayT/1000+" 秒");
	    	}
	    	return delayT;
		}
		
		/**
		 * Starts RSSI polling only for a connected slot: first tick after 5 seconds, then one
		 * CMD_GET_RSSI per second. A tick that finds the slot no longer connected cancels its own
		 * task.
		 */
		private void startRssiTimer() {
			stopRssiTimer();
			if(mConnectionState == STATE_CONNECTED) {
			 	TimerTask task = new TimerTask() {
		            public void run() {
		            	if(mConnectionState == STATE_CONNECTED) {
		      			  addCommand(MankoCommand.CMD_GET_RSSI, mBluetoothDeviceAddress, BluetoothGattClass.this);
		      			  doNextCommand();
		            	} else
		            		this.cancel();
		            }
		        };
		        mRssiTimer = new Timer();
		        mRssiTimer.schedule(task, 5000, 1000);
		        Log.i(TAG, "Start RSSI Timer  == " + mBluetoothDeviceAddress );
			}
		}
		
		public void stopRssiTimer() {
			log("RSSI Timer  == " + mBluetoothDeviceAddress );
			if(mRssiTimer != null)
				mRssiTimer.cancel();
			mRssiTimer = null;
		}
	}
    /**
     * File logging for connection events, switched by setWriteLogFile.
     */
    private void writeLog(String str) {
		if(isWriteLog)
			WriteLogFile.writeFileToSD(str,"manko");
	}
	
	/**
	 * Logcat output gated by isDebug.
	 */
	private void log(String str) {
		if(isDebug)
			Log.i(TAG, str);
	}
    
    /**
     * One queued operation. bleGattClass names the slot to act on; when it is null a connect uses
     * address and version, and every other command is skipped. The UUIDs and value are used only
     * by read, write and notify.
     */
    private class MankoCommand {
    	public static final int CMD_NONE = 0;
    	public static final int CMD_CONNECT = 1;
    	public static final int CMD_DISCOVER = 2;
    	public static final int CMD_GET_BATTERY = 3;
    	public static final int CMD_READ_DATA = 4;
    	public static final int CMD_WRITE_DATA = 5;
    	public static final int CMD_GET_RSSI = 6;
    	public static final int CMD_NOTIFY = 7;
    	public int command = CMD_NONE;
    	public String address;
    	public UUID service_uuid;
		public UUID char_uuid;
    	public byte[] value;
    	public BluetoothGattClass bleGattClass;
    	public int version = 1;
    }
    
    private boolean isDebug = false;
    private boolean isInit = false;
    /**
     * Commands in arrival order, with the head executed by doNextCommand. The list is
     * synchronized, and every access also happens inside synchronized methods of this object.
     */
    private List<MankoCommand> mkCommands = Collections.synchronizedList(new ArrayList<MankoCommand>());
    
    /**
     * The addCommand overloads only append to the tail and log; none starts the queue, so each
     * caller follows with doNextCommand or relies on a pending 9998 message.
     */
    private synchronized void addCommand(int command, String address, BluetoothGattClass bleGatt, int version) {
    	MankoCommand cmd = new MankoCommand();
    	cmd.command = command;
    	cmd.address = address;
    	cmd.bleGattClass = bleGatt;
    	cmd.version = version;
    	addCommand(cmd);
    }
    private synchronized void addCommand(int command, String address, BluetoothGattClass bleGatt) {
    	MankoCommand cmd = new MankoCommand();
    	cmd.command = command;
    	cmd.address = address;
    	cmd.bleGattClass = bleGatt;
    	addCommand(cmd);
    }
    
    private synchronized void addCommand(int command, String address, BluetoothGattClass bleGatt,UUID service_uuid,UUID char_uuid,byte[] value) {
    	MankoCommand cmd = new MankoCommand();
    	cmd.command = command;
    	cmd.address = address;
    	cmd.bleGattClass = bleGatt;
    	cmd.service_uuid = service_uuid;
    	cmd.char_uuid = char_uuid;
    	cmd.value = value;
    	addCommand(cmd);
    }
    
    private synchronized void addCommand(MankoCommand cmd) {
    	mkCommands.add(cmd);
    	String str = "空命令";
    	switch(cmd.command) {
	    	case MankoCommand.CMD_NONE:
	    		break;
	    	case MankoCommand.CMD_CONNECT:
	    		str = "连接设备";
	    		break;
	    	case MankoCommand.CMD_DISCOVER:
	    		str ="获取服务";
	    		break;
	    	case MankoCommand.CMD_GET_BATTERY:
	    		str = "获取电量";
	    		break;
	    	case MankoCommand.CMD_READ_DATA:
	    		str ="读取数据";
	    		break;
	    	case MankoCommand.CMD_WRITE_DATA:
	    		str="写入数据 ";
	    		break;
	    	case MankoCommand.CMD_GET_RSSI:
	    		str = "获取距离";
	    		break;
	    	case MankoCommand.CMD_NOTIFY:
	    		str = "打开通知";
	    		break;
	    	default:
	    		str = "未知命令，无法识别！";
	    		break;
    	}
    	log("添加一条命令 : " + str);
    }
    
    /**
     * True while doNextCommand has found commands waiting; checkNextCommand reads it to avoid
     * restarting a running queue.
     */
    private boolean isStartCommand = false;
    
    /**
     * Runs the queue only when it is marked idle.
     */
    private synchronized void checkNextCommand() {
    	if(isStartCommand) {
    		log("命令队列正在运行……");
    		return;
    	} else {
    		log("命令队列已经结束运行");
    		doNextCommand();
    	}		
    }
    
    /**
     * Runs the head of the command queue so that only one GATT operation is in flight at a time. A
     * command that starts an asynchronous operation marks its slot busy and leaves the queue idle:
     * until the matching BluetoothGattCallback method (read, write, descriptor write, RSSI, service
     * discovery) or a drop frees the slot and calls this method again, a call starts nothing. A
     * connect marks nothing; its callbacks or timer move the queue on. A command that cannot start
     * sets isDoNext, and the next one is scheduled 50 ms later.
     */
    private synchronized void doNextCommand() {
    	if(mkCommands != null){
    		if(mkCommands.size() > 0) {
    			isStartCommand = true;
    			boolean isDoNext = false;
    			// A single busy slot holds back every queued command, including those for other
    			// devices.
    			for(BluetoothGattClass gattClass : mBluetoothGattClass) {
    				if(gattClass != null && gattClass.mBusyGatt != null && gattClass.mBusyGatt == gattClass.mBluetoothGatt) {
    					log("命令队列正在运行……");
    					return;
    				}
    			}
    			MankoCommand cmd = mkCommands.get(0);
    			// Marked before the operation starts, since its callback may come before it returns.
    			if(cmd.bleGattClass != null && cmd.command != MankoCommand.CMD_CONNECT)
    				cmd.bleGattClass.mBusyGatt = cmd.bleGattClass.mBluetoothGatt;
				switch(cmd.command) {
					case MankoCommand.CMD_NONE:
						log("执行命令： 啥也不干！");
						isDoNext = true;
						break;
					case MankoCommand.CMD_CONNECT:
						if(cmd.bleGattClass != null) {
							// A slot-bound connect reopens that slot's link; an address-only
							// connect first makes sure a scan runs and then takes a free slot.
							// Neither marks the slot busy, so the queue waits for no callback
							// here.
							reconnectDevice(cmd.bleGattClass.mBluetoothDeviceAddress);
						} else if(!TextUtils.isEmpty(cmd.address)) {
							checkBeforeConnect();
							connect(cmd.address, cmd.version);
						} else {
							isDoNext = true;
						}
						log("执行命令： 连接设备");
						break;
					case MankoCommand.CMD_DISCOVER:
						if(cmd.bleGattClass != null) {
							if(cmd.bleGattClass.mBluetoothGatt != null) {
								try {
									if(!cmd.bleGattClass.mBluetoothGatt.discoverServices())
										isDoNext = true;
								} catch(Exception e) {
									e.printStackTrace();
									isDoNext = true;
								}
							} else {
								isDoNext = true;
							}
						} else {
							isDoNext = true;
						}
						log("执行命令： 获取服务");
						break;
					case MankoCommand.CMD_GET_BATTERY:
						if(cmd.bleGattClass != null) {
							if(!getBattery(cmd.bleGattClass))
								isDoNext = true;
						} else {
							isDoNext = true;
						}
						log("执行命令： 获取电量");
						break;
					case MankoCommand.CMD_READ_DATA:
						if(cmd.bleGattClass != null) {
							if(!readGattCharacteristic(cmd.bleGattClass, cmd.service_uuid,cmd.char_uuid))
								isDoNext = true;
						} else {
							isDoNext = true;
						}
						log("执行命令： 读取数据");
						break;
					case MankoCommand.CMD_WRITE_DATA:
						if(cmd.bleGattClass != null) {
							if(!writeGattCharacteristic(cmd.bleGattClass, cmd.service_uuid, cmd.char_uuid, cmd.value))
								isDoNext = true;
						} else {
							isDoNext = true;
						}
						log("执行命令： 写入数据");
						break;
					case MankoCommand.CMD_GET_RSSI:
						if(cmd.bleGattClass != null) {
							if(!getRemoteRssi(cmd.bleGattClass))
								isDoNext = true;
						} else {
							isDoNext = true;
						}
						log("执行命令： 获取距离");
						break;
					case MankoCommand.CMD_NOTIFY:
						if(cmd.bleGattClass != null) {
							if(!setGattCharacteristicNotify(cmd.bleGattClass,cmd.service_uuid,cmd.char_uuid, true))
								isDoNext = true;
						} else {
							isDoNext = true;
						}
						log("执行命令： 打开通知");
						break;
					default:
						log("执行命令：未知命令，无法识别！");
						isDoNext = true;
						break;
				}
				// The head is removed only after it has been dispatched. A command queued during
				// dispatch, such as CMD_DISCOVER from getBattery, is appended behind it and stays
				// queued. MankoCommand does not override equals, so remove(cmd) removes this exact
				// object.
				mkCommands.remove(cmd);
				// A command that did not start clears its busy mark and lets the handler run the
				// next one 50 ms later instead of recursing while this lock is held.
				if(isDoNext) {
					if(cmd.bleGattClass != null)
						cmd.bleGattClass.mBusyGatt = null;
					log("立即执行下一条命令");
					mHandler.sendEmptyMessageDelayed(9998, 50);
				}
    			// isStartCommand drops only once the list is empty, which checkNextCommand reads.
    			if(mkCommands.size() <= 0)
    				isStartCommand = false;
    		} else {
    			log("命令执行完毕！");
    			isStartCommand = false;
    		}
    	} else {
    		// A null list is replaced with a new empty one; nothing runs on this call.
    		mkCommands = Collections.synchronizedList(new ArrayList<MankoCommand>());
    	}
    }
    
    /**
     * 在连接之前检测是否已开启蓝牙扫描
     */
    private void checkBeforeConnect(){
    	// Starts a scan, if none is running, before an address-only connect; the check runs under
    	// mLock like the other scan starts.
    	synchronized(mLock) {
	  		if(!isScanning)
	  			scanLeDevice(true);
	 	}
    }

}
