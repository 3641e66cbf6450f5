/*
 * Binds a list of installed apps to RecyclerView rows built from item_app_info_prem, each showing
 * the app's icon, name, a status line and a flash count. AppViewHolder.bindTask does the per-row
 * work: it loads the icon through PackageManager and joins the names of the app's event keywords
 * from EventsFactory into one sentence. It then picks the status text and the count badge from the
 * enabled and alarm flags. Row taps are forwarded by adapter position to an optional
 * OnItemClickListener set by the caller.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.almelor.and.app.flashoncallplus.AppInstall;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.EventsFactory;

/**
 * The recyclerView adapter.
 */
public class RAdapterAppFlash extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AppInstall> appInstallList;
    private Context context;
    private EventsFactory eventsFactory;

    /**
     * Keeps the caller's list by reference, so getItemCount and bindTask see later changes to it;
     * RecyclerView still needs a notify call before rows redraw.
     */
    public RAdapterAppFlash(Context context, List<AppInstall> taskList) {
        this.appInstallList = taskList;
        this.context = context;
        eventsFactory = EventsFactory.getInstance(context);
    }
    //---------------------- CLICK INTERFACE -----------------------
    public interface OnItemClickListener {
    	void onItemClick(int position);
    }
	
	/**
	 * Null until setOnItemClickListener is called; taps are ignored while it stays null.
	 */
	private OnItemClickListener clickListener;
	
	public void setOnItemClickListener(OnItemClickListener clickListener) {
		this.clickListener = clickListener;
	}


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_info_prem, parent, false);

        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;

        appViewHolder.bindTask(position);

        // The position is captured when the row is bound, so after an insert or removal that
        // doesn't rebind this row, a tap reports the position the row had at bind time.
        appViewHolder.lvAllApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener != null)
					clickListener.onItemClick(position);				
			}
		});
    }

    @Override
    public int getItemCount() {
        return appInstallList.size();
    }

    //----------------- APP VIEW HOLDER -------------------
    class AppViewHolder extends RecyclerView.ViewHolder {

        ImageView iconApp;
        TextView tvAppName;
        TextView tvAppStatus;
        LinearLayout lvAllApp;
        
        TextView tvCountFlash;
        ImageView ivCountFlash;

        public AppViewHolder(View itemView) {
            super(itemView);

            iconApp = itemView.findViewById(R.id.ivAppIcon);
            tvAppName = itemView.findViewById(R.id.tvAppName);
            tvAppStatus = itemView.findViewById(R.id.tvAppStatus);
            lvAllApp = itemView.findViewById(R.id.lvAllApp);
            
            tvCountFlash = itemView.findViewById(R.id.tvCountFlash);
            ivCountFlash = itemView.findViewById(R.id.ivCountFlash);
        }

        /**
         * Returns null when the package is not installed, after printing the exception, and
         * bindTask then shows the removed_app image.
         */
        private Drawable getIconByPackage(String packageName) {
            Drawable icon = null;

            try {
                icon = context.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }

            return icon;
        }

        void bindTask(int position) {            
            AppInstall appInstall = appInstallList.get(position);
            Drawable drawable = getIconByPackage(appInstall.getPackageName());
            if(drawable != null) {
            	iconApp.setImageDrawable(drawable);
            }
            else {
            	iconApp.setImageResource(R.drawable.removed_app);
            }
            tvAppName.setText(appInstall.getAppName());
            
            // Список событий, при которых переключается фонарик для приложения
            StringBuilder builder = new StringBuilder();
            // Joins keyword names with ", " and ends with "."; names A and B give "A, B.", one
            // name A gives "A.", and an empty id list leaves the builder empty. Each id must
            // resolve in EventsFactory, since getName is called on the result.
            for(int i = 0; i<appInstall.getListKeywordId().size(); i++) {
            	// A one-element list produces the same text as the last element of a longer list:
            	// the name followed by a dot.
            	if(appInstall.getListKeywordId().size() == 1) {
            		builder.append(eventsFactory.getKeyword(appInstall.getListKeywordId().get(i)).getName()+".");
            	}
            	else {
            		if(i == appInstall.getListKeywordId().size() - 1) 
                		builder.append(eventsFactory.getKeyword(appInstall.getListKeywordId().get(i)).getName()+".");
                	else
                		builder.append(eventsFactory.getKeyword(appInstall.getListKeywordId().get(i)).getName()+", ");
            	}
            }
            
            // Three states: disabled shows the off text and the no-count badge; enabled with alarm
            // shows the alarm text and alarm badge; otherwise the event list and count appear. The
            // count text is cleared in the first two so a recycled holder doesn't keep an old
            // number.
            if(appInstall.isEnabled()) {                      
                if(appInstall.isAlarm()) {
                	tvAppStatus.setText(context.getResources().getString(R.string.flash_on_alarm));
                	tvCountFlash.setText("");
                	ivCountFlash.setImageResource(R.drawable.flash_alarm_bg);
                }
                else {
                	// A length below 2 covers the empty list (length 0) and also a single empty
                	// name, which yields just "." (length 1); both show the no-event-selected
                	// text.
                	if(builder.length() < 2)
                		tvAppStatus.setText(context.getResources().getString(R.string.not_select_event_for_flash));
                	else
                		tvAppStatus.setText(context.getResources().getString(R.string.flash_on_event)+" "+builder);
                	
                	tvCountFlash.setText(""+appInstall.getCount());
                	ivCountFlash.setImageResource(R.drawable.flash_count_bg);
                }

            } else {
            	tvAppStatus.setText(context.getResources().getString(R.string.flash_something_other_off));
            	
            	tvCountFlash.setText("");
            	ivCountFlash.setImageResource(R.drawable.flash_no_count);
            }
        }
    }

}
