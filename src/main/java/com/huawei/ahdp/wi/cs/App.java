/*
 * Pairs an AppModel with an int count and carries both across Android Parcels. writeToParcel
 * writes the model first and the count second, and the Parcel constructor reached through CREATOR
 * reads them back in that same order, so the two methods must always change together.
 */
package com.huawei.ahdp.wi.cs;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable
{
    private AppModel appinfo;
    
    private int count;

    public App()
    {
    }

    public AppModel getAppinfo()
    {
        return appinfo;
    }

    public int getCount()
    {
        return count;
    }

    public void setAppinfo(AppModel appinfo)
    {
        this.appinfo = appinfo;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Always written (null included) so the reader stays aligned with count
        dest.writeParcelable(appinfo, flags);
        dest.writeInt(count);
    }

    protected App(Parcel in)
    {
        // Passing AppModel's class loader lets readParcelable find AppModel.CREATOR; a null model
        // written by writeToParcel reads back as null.
        appinfo = in.readParcelable(AppModel.class.getClassLoader());
        count = in.readInt();
    }

    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>()
    {
        @Override
        public App createFromParcel(Parcel source)
        {
            return new App(source);
        }

        @Override
        public App[] newArray(int size)
        {
            return new App[size];
        }
    };
}
