# Recognises the text of an image file with Windows OCR (Windows.Media.Ocr); read by WindowsOcr.kt.
# Usage: powershell.exe -File tekstintunnistus-windows.ps1 <image>
# Prints {"leveys","korkeus","rivit":[{"sanat":[{"teksti","x","y","leveys","korkeus"}]}]} as UTF-8 JSON.
# Exit code 3: Windows has no OCR language; any other error: 1. Kept ASCII-only, as Windows
# PowerShell reads a script without a BOM in the ANSI code page.
param([Parameter(Mandatory = $true)][string]$Kuva)
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

Add-Type -AssemblyName System.Runtime.WindowsRuntime
$null = [Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime]
$null = [Windows.Graphics.Imaging.BitmapDecoder, Windows.Graphics.Imaging, ContentType = WindowsRuntime]
$null = [Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime]

$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1

# Waits for a WinRT async operation and returns its result.
function Odota($operaatio, [Type]$tyyppi) {
    $tehtava = $asTask.MakeGenericMethod($tyyppi).Invoke($null, @($operaatio))
    $null = $tehtava.Wait()
    $tehtava.Result
}

$moottori = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()
if ($null -eq $moottori) { exit 3 }

$tiedosto = Odota ([Windows.Storage.StorageFile]::GetFileFromPathAsync((Resolve-Path $Kuva).Path)) ([Windows.Storage.StorageFile])
$virta = Odota ($tiedosto.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])
try {
    $dekooderi = Odota ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync($virta)) ([Windows.Graphics.Imaging.BitmapDecoder])
    # An image larger than the recogniser takes is scaled down to its maximum size.
    $suurin = [double][Windows.Media.Ocr.OcrEngine]::MaxImageDimension
    $kerroin = [Math]::Min(1.0, $suurin / [Math]::Max($dekooderi.PixelWidth, $dekooderi.PixelHeight))
    $muunnos = New-Object Windows.Graphics.Imaging.BitmapTransform
    $muunnos.ScaledWidth = [uint32][Math]::Floor($dekooderi.PixelWidth * $kerroin)
    $muunnos.ScaledHeight = [uint32][Math]::Floor($dekooderi.PixelHeight * $kerroin)
    $bitmap = Odota ($dekooderi.GetSoftwareBitmapAsync(
            [Windows.Graphics.Imaging.BitmapPixelFormat]::Bgra8,
            [Windows.Graphics.Imaging.BitmapAlphaMode]::Premultiplied, $muunnos,
            [Windows.Graphics.Imaging.ExifOrientationMode]::RespectExifOrientation,
            [Windows.Graphics.Imaging.ColorManagementMode]::DoNotColorManage)) ([Windows.Graphics.Imaging.SoftwareBitmap])
} finally {
    $virta.Dispose()
}
$tulos = Odota ($moottori.RecognizeAsync($bitmap)) ([Windows.Media.Ocr.OcrResult])

$rivit = @(foreach ($rivi in $tulos.Lines) {
    @{ sanat = @(foreach ($sana in $rivi.Words) {
        $r = $sana.BoundingRect
        @{ teksti = $sana.Text; x = $r.X; y = $r.Y; leveys = $r.Width; korkeus = $r.Height }
    }) }
})
$json = @{ leveys = $bitmap.PixelWidth; korkeus = $bitmap.PixelHeight; rivit = $rivit } | ConvertTo-Json -Depth 6 -Compress
[Console]::Out.Write($json)
exit 0
