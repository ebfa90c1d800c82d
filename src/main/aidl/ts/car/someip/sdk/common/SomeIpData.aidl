package ts.car.someip.sdk.common;

parcelable SomeIpData;
