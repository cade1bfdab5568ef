package br.com.brinedor.hackertube;

/** Application-defined resource IDs. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_frente = 0x7f050058;
    public static int ic_launcher_fundo = 0x7f050059;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_HackerTube = 0x7f0d002f;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0f0000;
  }
}
