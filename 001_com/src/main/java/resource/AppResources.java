package resource;

public final class AppResources {

  public static final class ResourceIds {

       /**
        * Generated resource ID constant.
        */
       public static final int RESOURCE_ID = 2131296277;
  }
}
