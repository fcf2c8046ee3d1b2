/*
 * Pings every host in the given list from a fixed pool of worker threads and, for each host that
 * replies, reads its hardware address and queries five SNMP system values, collecting the results
 * in a shared synchronized list. doInBackground submits one CheckRunnable per host, then shuts the
 * pool down and waits for the workers before returning. Workers publish 1 for a reachable host and
 * 2 for an unreachable one; onProgressUpdate forwards these to the listener, and onPostExecute
 * hands it the collected list with the page numbers given to the constructor. Cancelling sets a
 * flag that workers check before starting, and stops the pool.
 */
package com.valmero.hpndiscovery.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.rum.mobile.hooks.threading.ThreadHooks;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.smi.VariantVariable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class pingAsyncTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * Caps how many ping processes and SNMP queries run at once.
	 */
	private static final int THREADS = 80;
	/**
	 * One hour, the longest doInBackground waits for the queued hosts before forcing the pool to
	 * stop.
	 */
	private static final int TIMEOUT_SCAN = 60 * 60; // seconds
	private static final int TIMEOUT_SHUTDOWN = 10; // seconds
	private PublishProgress listener;
	private ExecutorService mPool;
	/**
	 * Set on the main thread by onCancelled and read by each worker before it does any work.
	 */
	private Boolean isCanceled = false;
	Context ctx;
	private List<HostInfo> info;// ip lists
	private List<HostInfo> infoList;// device infos
	private int cPage, totalPage;
	/**
	 * Static, so every instance shares the community string last read from preferences by a
	 * constructor.
	 */
	private static String community="";
	public static CommunityTarget comtarget;
	private static final String port = "161";
	private static final int SNMP_VERSION = SnmpConstants.version2c;
	public static Snmp snmp;
	static VariableBinding req;
	static PDU pdu;
	
	private final String sysDesc = "1.3.6.1.2.1.1.1";
	private final String sysUptime = "1.3.6.1.2.1.1.3";
	private final String sysContact = "1.3.6.1.2.1.1.4";
	private final String sysName = "1.3.6.1.2.1.1.5";
	private final String sysLocation = "1.3.6.1.2.1.1.6";

	public interface PublishProgress {
		void onUpdate(int progress);

		void onComplete(List<HostInfo> info, int cPage, int totalPage);
	}

	public pingAsyncTask(Context ctx, List<HostInfo> sucessList,
			PublishProgress listener, int cPage, int totalPage) {

		this.ctx = ctx;
		this.cPage = cPage;
		this.totalPage = totalPage;
		this.info = sucessList;
		this.listener = listener;
		community = AppPreferences.getCommunity(ctx);
		// Synchronized because up to THREADS workers add to it at the same time.
		infoList = Collections.synchronizedList(new ArrayList<HostInfo>());
	}

	@Override
	protected Void doInBackground(Void ... params) {
		ThreadHooks.onBeforeThreadRunHook(this);
		mPool = Executors.newFixedThreadPool(THREADS);

			for (int j = 0; j < info.size(); j++) {
				launch(info.get(j));
			}

			// Lets already queued hosts finish but accepts no new tasks.
			mPool.shutdown();

			try {
				// If the hour runs out, shutdownNow interrupts the running workers and the task
				// waits ten more seconds before returning.
				if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
					mPool.shutdownNow();
					mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// Stops the workers, then sets the interrupt flag again so code further up the
				// thread can still see it.
				mPool.shutdownNow();
				Thread thread = Thread.currentThread();
				ThreadHooks.onBeforeThreadInterrupt(thread);
				thread.interrupt();
			}

		ThreadHooks.onAfterThreadRunHook(this);
		return null;
	}

	@Override
	protected void onCancelled() {
		isCanceled = true;
		// The pool is null when cancellation happens before doInBackground has created it.
		if (mPool != null) {
			synchronized (mPool) {
				mPool.shutdownNow();
			}
		}
		super.onCancelled();
	}

	private void launch(HostInfo info) {
		// Once the pool is shut down, for example by a cancel, the remaining hosts are skipped.
		if (mPool.isShutdown()) {
			return;
		}

		CheckRunnable runnable = new CheckRunnable(info);
		ThreadHooks.onThreadConstructorHook(runnable);
		mPool.execute(runnable);
	}

	private class CheckRunnable implements Runnable {
		private HostInfo info;

		CheckRunnable(HostInfo info) {
			this.info = info;
		}

		@Override
		public void run() {
			ThreadHooks.onBeforeThreadRunHook(this);
			if (isCanceled) {
				ThreadHooks.onAfterThreadRunHook(this);
				return;
			}

			try {
				HostInfo config = new HostInfo();
				if (processCommand(info.getIp())) {

					// progress is published to the main thread
					publishProgress(1);
					config.setIp(info.getIp());
					config.setMac(AppUtils.getHardwareAddress(info.getIp()));
					infoList.add(getSnmpInfo(config));
				} else {

					publishProgress(2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			ThreadHooks.onAfterThreadRunHook(this);
		}

		/**
		 * Runs the system ping with two packets and a four-second reply wait; exit status 0 means
		 * a reply arrived. exit starts at 1, so a failure to start or wait counts as unreachable.
		 */
		public synchronized boolean processCommand(String ip) {
			boolean flag = false;
			Process p = null;
			int exit = 1;
			try {
				ProcessBuilder pb = new ProcessBuilder(
						new String[] { "/system/bin/ping", "-c", "2", "-W", "4",
								ip });
				pb.redirectErrorStream(true);
				p = pb.start();
				exit = p.waitFor();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (p != null) {
					p.destroy();
				}

			}
			if (exit == 0)
				flag = true;

			return flag;

		}

		private HostInfo getSnmpInfo(HostInfo info) {
			Snmp snmp = null;
			try {
				TransportMapping transport = new DefaultUdpTransportMapping();
				transport.listen();
				CommunityTarget comtarget = new CommunityTarget();
				comtarget.setCommunity(new OctetString(community));
				comtarget.setVersion(SNMP_VERSION);
				// SNMP agents listen on UDP port 161, giving an address such as "ip/161".
				comtarget.setAddress(new UdpAddress(info.getIp() + "/" + port));
				// One retry with a 1000 ms timeout, so a silent host costs about two seconds.
				comtarget.setRetries(1);
				comtarget.setTimeout(1000);

				PDU pdu = new PDU();
				pdu.add(new VariableBinding(new OID(sysDesc)));
				pdu.add(new VariableBinding(new OID(sysUptime)));
				pdu.add(new VariableBinding(new OID(sysContact)));
				pdu.add(new VariableBinding(new OID(sysName)));
				pdu.add(new VariableBinding(new OID(sysLocation)));
				// GETNEXT returns the instance following each listed OID.
				pdu.setType(PDU.GETNEXT);
				snmp = new Snmp(transport);
				ResponseEvent response = snmp.send(pdu, comtarget);
				if (response != null) {
					PDU responsePDU = response.getResponse();
					if (responsePDU != null) {
						int errorStatus = responsePDU.getErrorStatus();
						if (errorStatus == PDU.noError) {
							// Appending "" turns a missing variable into the text "null" instead
							// of throwing.
							info.setDesc(responsePDU.getVariable(new OID(sysDesc)) + "");
							info.setContact(responsePDU
									.getVariable(new OID(sysContact)) + "");
							info.setUpTime(getTime(responsePDU
									.getVariable(new OID(sysUptime)))
									+ "");
							info.setName(responsePDU.getVariable(new OID(sysName)) + "");
							info.setLocation(responsePDU.getVariable(new OID(sysLocation)) + "");
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (snmp != null) {
					try {
						snmp.close();
					} catch (IOException e) {
					}
				}
			}
			// Publishes a further 1 whether or not the query succeeded, so a reachable host
			// reports 1 twice.
			publishProgress(1);
			return info;
		}

		// Converts an SNMP uptime such as "2 days, 3:04:05.06" to "2D 3H 04M"
		private String getTime(Variable variable) {
			VariantVariable vv = new VariantVariable(variable);
			// If the text has no ':', lastIndexOf gives -1 and substring throws; getSnmpInfo
			// catches it and still returns the host with the fields set before the uptime.
			String value = vv.toString().replace(" day,", "D")
					.replace(" days,", "D");
			int index = value.lastIndexOf(":");
			value = value.substring(0, index);
			value = value.replace(":", "H ");
			value = value + "M";
			return value;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		ThreadHooks.onBeforeAsyncTaskProgressUpdate(this);
		super.onProgressUpdate(values);

		if (listener != null) {
			int value = values[0];
			// Only values below 100 are forwarded, so workers' 1 and 2 always reach onUpdate.
			if (value < 100) {
				listener.onUpdate(value);
			}
		}
		ThreadHooks.onAfterThreadRunHook(this);

	}

	@Override
	protected void onPostExecute(Void result) {
		ThreadHooks.onBeforeAsyncTaskPostExecute(this);
		super.onPostExecute(result);
		if (listener != null) {
			// Receives the live synchronized list, which holds one entry per reachable host that
			// finished before the pool stopped.
			listener.onComplete(infoList, cPage, totalPage);
		}
		ThreadHooks.onAfterThreadRunHook(this);
	}

	/**
	 * Lets a new listener and context replace the ones from the constructor while the task is
	 * still running.
	 */
	public void setListener(PublishProgress listener, Context ctx) {
		this.listener = listener;
		this.ctx = ctx;
	}

}
