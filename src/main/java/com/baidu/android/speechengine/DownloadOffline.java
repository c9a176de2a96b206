/*
 * Activity that lists language packs from the application's LanguagePackManager and lets the user
 * install, upgrade or uninstall them. It observes the manager; each update becomes a message on
 * the main-thread handler, which reloads the pack list and refreshes the adapter. Opening the
 * screen starts a pack-list sync on the shared executor, and each onStart calls
 * reconcileDownloads. Tapping a row opens a dialog chosen by the pack's status, and the dialog
 * buttons call startDownload, upgradePack or uninstallPack on the manager.
 */
package com.baidu.android.speechengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.speechengine.languagePack.LanguagePackManager;
import com.baidu.android.speechengine.languagePack.PackInfo;
import com.baidu.android.speechengine.languagePack.PackStatus;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;

public class DownloadOffline extends Activity implements Observer {

	private LanguagePackManager languagePackManager;
	private SEApplication application;
	private ExecutorService executor;
	/**
	 * Current snapshot of the packs, replaced in onCreate and by the handler, both on the main
	 * thread, and read by the adapter and click listener by position.
	 */
	private ArrayList<PackInfo> packs;
	private LanguageAdapter adapter;

	private ListView listView;

	/**
	 * Dialog ids for showDialog; each one maps to a pack status in the click listener.
	 */
	private final int DIALOG_INSTALL = 0;
	private final int DIALOG_UPGRADE = 1;
	private final int DIALOG_UNINSTALL = 2;
	/**
	 * Created while the activity is built, so it is bound to the main thread; update posts here so
	 * the list and adapter are touched only there, whatever thread the manager notifies on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// 291: the pack list has changed
			if (message.what == 291){
				packs = languagePackManager.getPacks();
				adapter.notifyDataSetChanged();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		listView = (ListView) this.findViewById(R.id.offline_list);

		application = (SEApplication) getApplication();
		executor = application.getExecutor();
		languagePackManager = application.getLanguagePackManager();
		packs = languagePackManager.getPacks();
		// Registered before the sync below starts, so a change produced by that sync is not
		// missed; deleteObserver in onDestroy undoes this.
		languagePackManager.addObserver(this);

		adapter = new LanguageAdapter();
		listView.setAdapter(adapter);

		// syncPackList runs on the application's single-thread executor, off the main thread; the
		// list refreshes when the manager then notifies this observer.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				languagePackManager.syncPackList();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The pack travels to the dialog callbacks inside a Bundle under "info", which
				// requires PackInfo to be Serializable.
				final PackInfo info = packs.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", info);
				PackStatus status = info.getStatus();
				// NONE opens the install dialog, UPGRADABLE the upgrade dialog with an uninstall
				// option, INSTALLED the uninstall dialog; any other status, such as DOWNLOADING,
				// only shows a toast.
				if (status == PackStatus.NONE) {
					showDialog(DIALOG_INSTALL, bundle);
				} else if (status == PackStatus.UPGRADABLE) {
					showDialog(DIALOG_UPGRADE, bundle);
				} else if (status == PackStatus.INSTALLED) {
					showDialog(DIALOG_UNINSTALL, bundle);
				} else {
					Toast.makeText(getApplicationContext(), R.string.installing, Toast.LENGTH_SHORT)
					        .show();
				}
			}
		});
	}

	protected void onDestroy() {
		// Removes this activity from the manager's observers so the manager keeps no reference to
		// it after destruction.
		languagePackManager.deleteObserver(this);
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
		// Runs every time the activity becomes visible again, not only on first launch.
		languagePackManager.reconcileDownloads();
	}

	/**
	 * Activity creates a dialog once per id and reuses it, calling this before every later show;
	 * so the title and buttons are set again here from the bundle's pack, otherwise a reused
	 * dialog would still show and act on the first pack it was built for.
	 */
	@Deprecated
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog, Bundle bundle) {
		final PackInfo info = (PackInfo) bundle.getSerializable("info");
		final String label = info.getLabel();
		// The size in the title is the pack size divided by 1000, e.g. 2500000 becomes 2500.
		final float size = info.getSize() / 1000L;
		final AlertDialog alertDialog = (AlertDialog) dialog;
		switch (id) {
		case DIALOG_INSTALL:
			alertDialog.setTitle(getString(R.string.dialog_download_dis, label, size));
			// setButton replaces the listener the builder gave this button, and the new one
			// dismisses the dialog itself after starting the download.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_download),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int which) {
					        languagePackManager.startDownload(info);
					        alertDialog.dismiss();
				        }
			        });

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int which) {

				        }
			        });
			break;
		// The upgrade dialog offers three buttons: upgrade, uninstall as the neutral choice, and
		// cancel.
		case DIALOG_UPGRADE:
			alertDialog.setTitle(getString(R.string.dialog_update_dis, label, size));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_update),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int which) {
					        languagePackManager.upgradePack(info);
					        alertDialog.dismiss();
				        }
			        });

			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_uninstall),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int which) {
					        languagePackManager.uninstallPack(info);
					        alertDialog.dismiss();
				        }
			        });

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int which) {

				        }
			        });
			break;
		case DIALOG_UNINSTALL:
			alertDialog.setTitle(getString(R.string.dialog_uninstall_dis, label, size));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_uninstall),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
					        languagePackManager.uninstallPack(info);
					        alertDialog.dismiss();
				        }
			        });
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int i) {

				        }
			        });
			break;
		}
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(final int id, Bundle bundle) {
		final PackInfo info = (PackInfo) bundle.getSerializable("info");
		final String label = info.getLabel();
		final float size = info.getSize() / 1000L;
		// Stays null for any id other than the three constants.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_INSTALL:
			dialog = new AlertDialog.Builder(this)
			        .setTitle(getString(R.string.dialog_download_dis, label, size))
			        .setPositiveButton(R.string.dialog_download, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int which) {
					        languagePackManager.startDownload(info);
				        }
			        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int which) {

				        }
			        }).create();
			break;
		case DIALOG_UPGRADE:
			dialog = new AlertDialog.Builder(this)
			        .setTitle(getString(R.string.dialog_update_dis, label, size))
			        .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
					        languagePackManager.upgradePack(info);
				        }
			        }).setNeutralButton(R.string.dialog_uninstall, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
					        languagePackManager.uninstallPack(info);
				        }
			        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int which) {

				        }
			        }).create();
			break;
		case DIALOG_UNINSTALL:
			dialog = new AlertDialog.Builder(this)
			        .setTitle(getString(R.string.dialog_uninstall_dis, label, size))
			        .setPositiveButton(R.string.dialog_uninstall, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int i) {
					        languagePackManager.uninstallPack(info);
				        }
			        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialoginterface, int i) {

				        }
			        }).create();
			break;
		}
		return dialog;
	}

	@Override
	public void update(Observable observable, Object data) {
		Message message = Message.obtain();
		message.what = 291;
		handler.sendMessage(message);
	}

	/**
	 * Adapter over the activity's packs field, so after notifyDataSetChanged it reflects whatever
	 * list the handler last assigned.
	 */
	class LanguageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Treats a null pack list as empty.
			return packs == null ? 0 : packs.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PackInfo info = packs.get(position);
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			View view = inflater.inflate(R.layout.download_list_item, null);
			TextView lan = (TextView) view.findViewById(R.id.lan);
			TextView down = (TextView) view.findViewById(R.id.down);

			String labelName = info.getLabel();
			String version = info.getVersion();

			PackStatus packStatus =  info.getStatus();
			// Row text is the pack label followed by the dis string formatted with the pack
			// version; the second line reflects status, with NONE and any status not listed
			// falling to the not-installed text.
			lan.setText(labelName + DownloadOffline.this.getString(R.string.dis, version));
			if (PackStatus.INSTALLED == packStatus) {
				down.setText(R.string.installed);
			} else if (PackStatus.DOWNLOADING == packStatus) {
				down.setText(R.string.installing);
			} else if (PackStatus.UPGRADABLE == packStatus) {
				down.setText(R.string.updatable);
			} else {
				down.setText(R.string.no_install);
			}
			return view;
		}
	}
}
