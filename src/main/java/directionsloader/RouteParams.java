package directionsloader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * What a trip plan is asked for: the time, whether it is the arrival time (1) or the departure
 * time (0), and the two ends. Travels to ItinerarySelectionActivity as a Parcelable extra.
 */
public class RouteParams implements Parcelable {

    public Date date;
    /**
     * 1 means the time is the arrival time; RouteLoadTask reads every other value as departure.
     */
    public int arriveBy;
    public LatLng startLocation;
    public LatLng endLocation;

    public RouteParams() {
    }

    protected RouteParams(Parcel source) {
        // Read in the order writeToParcel writes.
        date = new Date(source.readLong());
        arriveBy = source.readInt();
        // Arguments are evaluated left to right, so latitude is read before longitude, matching
        // the write order.
        startLocation = new LatLng(source.readDouble(), source.readDouble());
        endLocation = new LatLng(source.readDouble(), source.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // date, startLocation and endLocation must all be set before the object is written.
        dest.writeLong(date.getTime());
        dest.writeInt(arriveBy);
        dest.writeDouble(startLocation.latitude);
        dest.writeDouble(startLocation.longitude);
        dest.writeDouble(endLocation.latitude);
        dest.writeDouble(endLocation.longitude);
    }

    public static final Parcelable.Creator<RouteParams> CREATOR = new Parcelable.Creator<RouteParams>() {
        @Override
        public RouteParams createFromParcel(Parcel source) {
            return new RouteParams(source);
        }

        @Override
        public RouteParams[] newArray(int size) {
            return new RouteParams[size];
        }
    };
}
