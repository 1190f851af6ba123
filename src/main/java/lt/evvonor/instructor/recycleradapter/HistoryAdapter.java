/*
 * Binds a list of rides to RecyclerView rows inflated from the history item layout, filling times,
 * student, contract, distance, car name, hours and a sync icon. onCreateViewHolder inflates a bare
 * row, and onBindViewHolder looks up each child view by id and reads the ride at that position.
 * The ride list is held by reference and can be swapped through setRides, and nothing here
 * notifies the RecyclerView of such a change. When a ride lacks a car name, binding runs a com.orm
 * query against the stored Car records.
 */
package lt.evvonor.instructor.recycleradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orm.query.Condition;
import com.orm.query.Select;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.evvonor.instructor.R;
import lt.evvonor.instructor.data.Car;
import lt.evvonor.instructor.data.Ride;

public final class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
   /**
    * Holder for formatDate, shared by the bind code and the static bridge below.
    */
   public static final HistoryAdapter.Companion Companion = new HistoryAdapter.Companion(null);
   /**
    * Row count and every bind read this list by position, so its size must match what the
    * RecyclerView was last told.
    */
   private List<Ride> rides;

   // Falls back to the stored car looked up by tracker IMEI when the ride has no car name
   private final String getCarName(Ride ride) {
      boolean carNameEmpty = false;
      // Only an empty stored name triggers the database lookup, and a non-empty name is returned
      // as is.
      if (ride.getCarName().length() == 0) {
         carNameEmpty = true;
      }

      String name;
      if (carNameEmpty) {
         // Selects the first Car whose IMEI column equals the ride's tracker IMEI.
         Select query = Select.from(Car.class);
         Condition condition = Condition.prop("IMEI");
         condition.eq(ride.getCarTrackerImei());
         query.where(condition);
         Car car = (Car)query.first();
         if (car != null) {
            String carName = car.getName();
            if (carName != null) {
               name = carName;
               return name;
            }
         }

         // Reached when no car matches or the matched car has a null name, so the label is empty
         // rather than null.
         name = "";
      } else {
         name = ride.getCarName();
      }

      return name;
   }

   // A ride counts as synced when flagged so, or when it is still open but already has an API id
   private final boolean isSynced(Ride ride) {
      boolean synced;
      // Synced equals getSynced() or (end time not positive and API id non-zero). Example:
      // unsynced flag, end time 0, API id 5 gives true, while setting an end time or having API id
      // 0 gives false.
      if (!ride.getSynced() && (ride.getEndTime().getTime() > 0L || ride.getApiId() == 0)) {
         synced = false;
      } else {
         synced = true;
      }

      return synced;
   }

   public int getItemCount() {
      return this.rides.size();
   }

   public final List<Ride> getRides() {
      return this.rides;
   }

   /**
    * The holder keeps only the root view, so every field is found with findViewById on each bind.
    */
   public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {
      Intrinsics.checkParameterIsNotNull(holder, "holder");
      Context context = holder.getLayout().getContext();
      TextView startTimeView = (TextView)holder.getLayout().findViewById(R.id.start_time);
      Intrinsics.checkExpressionValueIsNotNull(startTimeView, "holder.layout.start_time");
      startTimeView.setText(Companion.formatDate(this.rides.get(position).getStartTime()));
      TextView endTimeView = (TextView)holder.getLayout().findViewById(R.id.end_time);
      Intrinsics.checkExpressionValueIsNotNull(endTimeView, "holder.layout.end_time");
      String endTimeText;
      // An end time of 0 ms marks a ride still in progress, which leaves the end time blank.
      if (this.rides.get(position).getEndTime().getTime() > 0L) {
         endTimeText = Companion.formatDate(this.rides.get(position).getEndTime());
      } else {
         endTimeText = "";
      }

      endTimeView.setText(endTimeText);
      TextView studentNameView = (TextView)holder.getLayout().findViewById(R.id.student_name);
      Intrinsics.checkExpressionValueIsNotNull(studentNameView, "holder.layout.student_name");
      studentNameView.setText(this.rides.get(position).getStudentName());
      TextView contractView = (TextView)holder.getLayout().findViewById(R.id.contract);
      Intrinsics.checkExpressionValueIsNotNull(contractView, "holder.layout.contract");
      contractView.setText(this.rides.get(position).getContract());
      ImageView syncView = (ImageView)holder.getLayout().findViewById(R.id.sync);
      Intrinsics.checkExpressionValueIsNotNull(syncView, "holder.layout.sync");
      int visibility;
      if (this.isSynced(this.rides.get(position))) {
         // The sync icon shows only for unsynced rides.
         visibility = View.GONE;
      } else {
         visibility = View.VISIBLE;
      }

      syncView.setVisibility(visibility);
      TextView distanceView = (TextView)holder.getLayout().findViewById(R.id.distance);
      Intrinsics.checkExpressionValueIsNotNull(distanceView, "holder.layout.distance");
      boolean hasDistance;
      // An empty distance string leaves the field blank. Otherwise the distance string is
      // substituted into the R.string.km format.
      if (this.rides.get(position).getDistance().length() > 0) {
         hasDistance = true;
      } else {
         hasDistance = false;
      }

      String distanceText;
      if (hasDistance) {
         distanceText = context.getString(R.string.km);
         Intrinsics.checkExpressionValueIsNotNull(distanceText, "context.getString(R.string.km)");
         distanceText = String.format(distanceText, this.rides.get(position).getDistance());
         Intrinsics.checkExpressionValueIsNotNull(distanceText, "java.lang.String.format(format, *args)");
      } else {
         distanceText = "";
      }

      distanceView.setText(distanceText);
      TextView textView = (TextView)holder.getLayout().findViewById(R.id.car_name);
      Intrinsics.checkExpressionValueIsNotNull(textView, "holder.layout.car_name");
      // This may run the Car query during binding when the ride has no car name of its own.
      textView.setText(this.getCarName(this.rides.get(position)));
      textView = (TextView)holder.getLayout().findViewById(R.id.hours);
      Intrinsics.checkExpressionValueIsNotNull(textView, "holder.layout.hours");
      textView.setText(String.valueOf(this.rides.get(position).getHours()));
   }

   public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkParameterIsNotNull(parent, "parent");
      // Passing false for attachToRoot lets the parent's layout params apply while leaving
      // attachment to the RecyclerView.
      View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_recycler_item, parent, false);
      Intrinsics.checkExpressionValueIsNotNull(layout, "layout");
      return new HistoryAdapter.ViewHolder(layout);
   }

   /**
    * Only the reference is replaced, so callers must notify the adapter themselves for rows to
    * refresh.
    */
   public final void setRides(List<Ride> rides) {
      Intrinsics.checkParameterIsNotNull(rides, "<set-?>");
      this.rides = rides;
   }

   public HistoryAdapter(List<Ride> rides) {
      super();
      Intrinsics.checkParameterIsNotNull(rides, "rides");
      this.rides = rides;
   }

   /**
    * Static bridge so Java callers can write HistoryAdapter.formatDate without going through
    * Companion.
    */
   public static final String formatDate(Date date) {
      return Companion.formatDate(date);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final String formatDate(Date date) {
         Intrinsics.checkParameterIsNotNull(date, "date");
         // Puts year-month-day on one line and 24-hour hours:minutes on the next, in the default
         // locale. A new formatter is built per call, so no SimpleDateFormat instance is shared.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm", Locale.getDefault());
         String formatDate = dateFormat.format(date);
         Intrinsics.checkExpressionValueIsNotNull(formatDate, "SimpleDateFormat(\"yyyy-M\u2026etDefault()).format(date)");
         return formatDate;
      }
   }

   /**
    * Wraps the inflated row root. Child views are not cached and are looked up again in each bind.
    */
   public static final class ViewHolder extends RecyclerView.ViewHolder {
      private final View layout;

      public final View getLayout() {
         return this.layout;
      }

      public ViewHolder(View layout) {
         super(layout);
         Intrinsics.checkParameterIsNotNull(layout, "layout");
         this.layout = layout;
      }
   }
}
